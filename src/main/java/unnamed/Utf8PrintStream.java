package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * A custom PrintStream that forces UTF-8 encoding when printing strings.
 * Falls back to default system encoding if UTF-8 is not available.
 */
final class Utf8PrintStream extends PrintStream {

    /**
     * Flag to track if UTF-8 encoding is available.
     */
    private boolean utf8Enabled = true;

    /**
     * Constructs a new Utf8PrintStream with the specified OutputStream.
     *
     * @param out the OutputStream to wrap
     */
    public Utf8PrintStream(OutputStream out) {
        super(out);
    }

    /**
     * Prints a string to the stream using UTF-8 encoding.
     * If UTF-8 is not supported, it falls back to the default encoding.
     *
     * @param text the string to print
     */
    public final void print(String text) {
        // Once UTF-8 fails, the flag stays false, so the notice appears once and later prints use
        // the default encoding.
        if (utf8Enabled) {
            try {
                // valueOf turns a null text into "null" instead of throwing.
                byte[] bytes = String.valueOf(text).getBytes("UTF-8");
                write(bytes, 0, bytes.length);
            } catch (UnsupportedEncodingException e) {
                utf8Enabled = false;
                super.println("UTF-8 not supported, using default system encoding");
                super.print(text);
            }
        } else {
            super.print(text);
        }
    }
}
