/*
 * Process-wide logger that keeps every accepted message in memory, echoes it to an optional
 * console and to standard output, and can write the whole history to a file. A message passes when
 * its level is at or below the current level. The level starts at -1, so nothing is kept until
 * setAppInfo raises it to INFO or setLevel changes it. setConsole replays the stored history
 * before new lines arrive, and saveLog puts program, device and memory details ahead of the
 * history.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

final public class Logger
{
    /**
     * Lower numbers are more severe, and a level setting admits every message numbered up to it.
     */
    private static final int ERROR = 0;
    private static final int INFO = 1;
    private static final int FINE = 2;

    private static final Logger instance = new Logger();
    
    /**
     * -1 is below ERROR, so even errors are discarded until this is raised.
     */
    private int level = -1;
    
    private String programInfo;

    private FifoQueue entries = new FifoQueue();

    private TextSink console;

    private Logger()
    {
    }

    public final void setAppInfo (MIDlet midlet)
    {
        level = INFO;

        String name = midlet.getAppProperty("MIDlet-Name");
        String version = midlet.getAppProperty("MIDlet-Version");

        programInfo = name + " " + version;
    }

    public static Logger getInstance()
    {
        return instance;
    }

    private void log (final String str, final int level)
    {
        // E.g. at INFO (1), fine messages (2) are dropped while error (0) and info messages pass.
        if (level > this.level)
        {
            return;
        }

        // Every accepted entry is queued, and copyLogTo and saveLog replay the queue.
        entries.addElement(str);
        if (console != null)
        {
            console.append(str + "\n");
        }

        // The prefix follows the level, and any other value prints no prefix.
        System.out.print
        (
            ERROR == level ? "ERROR: "
                           : INFO == level? "INFO: "
                                          : FINE == level?    "FINE: "
                                                          :   ""
        );
        System.out.println(str);
    }

    public final void error (final String str)
    {
        log(str, ERROR);
    }

    public final void info (final String str)
    {
        log(str, INFO);
    }

    public final void fine (final String str)
    {
        log(str, FINE);
    }

    public final void debug (final String str)
    {
        // Logs at the same level as fine.
        log(str, FINE);
    }

    public final void setConsole (final TextSink console)
    {
        this.console = console;
        // A new console first receives every earlier entry.
        copyLogTo(console);
    }

    public final void copyLogTo (final TextSink sink)
    {
        final Enumeration e = entries.elements();
        
        for ( ; e.hasMoreElements(); ) {
            final String entry = (String) e.nextElement();
            sink.append(entry + "\n");
        }
    }

    public final void saveLog (final String filename) throws IOException
    {
        // Parent directories are created first, and an existing file is deleted and recreated, so
        // the new log replaces the old one.
        Unpacker.createDirectories(filename);

        final FileConnection connection = (FileConnection) Connector.open(filename);
        final Utf8PrintStream out;

        try
        {
            if (connection.exists())
            {
                connection.delete();
            }

            connection.create();
            out = new Utf8PrintStream(connection.openOutputStream());
        }
        finally
        {
            connection.close();
        }

        out.println("Program version: " + programInfo);
        final String platform = System.getProperty("microedition.platform");
        final String javaPlatform = System.getProperty("com.sonyericsson.java.platform");
        out.println("Device: " + platform);
        // Uses the vendor Java platform property when present; otherwise it prints a fallback
        // label chosen by whether the platform string names that vendor.
        out.println("Java platform: "+(
                javaPlatform == null?
                (platform == null || platform.indexOf("SonyEricsson") == -1? "non-SE": "JP-6 or older"):
                javaPlatform));
        out.println("Total memory: "+Long.toString(Runtime.getRuntime().totalMemory()));
        
        final Enumeration e = entries.elements();
        while (e.hasMoreElements())
        {
            out.println((String) e.nextElement());
        }
        out.print("End of log");

        out.close();
    }
    
    public final void clearLog (final String filename) throws IOException
    {
        final FileConnection connection = (FileConnection) Connector.open(filename);

        try
        {
            if (connection.exists())
            {
                connection.delete();
            }
        }
        finally
        {
            connection.close();
        }
    }

    final public int getLevel()
    {
        return level;
    }
    
    /**
     * Any integer is accepted; 2 enables fine and debug output.
     */
    final public void setLevel (int level)
    {
        this.level = level;
    }
}
