/*
 * Stand-in for the author's web site (http://archiver.example/...), which cannot be reached here: a small HTTP
 * server that serves the files of a folder, e.g. ROOT/powergrasp/PowerGrasp.jad for the About screen's update
 * check. The emulator JVM reaches it as its HTTP proxy, so the app's URLs stay as they are:
 *   java -cp target/PowerGrasp-stubs.jar stubs.UpdateServer 8642 site
 *   JAVA_OPTS="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8642" ./start.sh
 * Host side only, never in the MIDlet jar.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {

    /** Starts serving ROOT on the port (0: any free one) of 127.0.0.1; the path of a request names the file. */
    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path);
                byte[] body;
                if (path.indexOf("..") < 0 && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".jad")
                            ? "text/vnd.sun.j2me.app-descriptor" : "application/octet-stream");
                    exchange.sendResponseHeaders(200, body.length);
                } else {
                    body = ("Not found: " + path + "\n").getBytes("UTF-8");
                    exchange.sendResponseHeaders(404, body.length);
                }
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                        + exchange.getResponseCode());
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs.UpdateServer PORT ROOT_FOLDER");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " on 127.0.0.1:"
                + server.getAddress().getPort());
    }
}
