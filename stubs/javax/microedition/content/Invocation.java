/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.Invocation, which no registry serves:
 * a request to handle the content at a URL.
 */
package javax.microedition.content;

public class Invocation {

    private final String url;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
