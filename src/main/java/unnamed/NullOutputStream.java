package unnamed;

import java.io.OutputStream;

/**
 * Discards everything written to it
 */
public final class NullOutputStream extends OutputStream {

    public final void write(int b) {
    }

    public final void write(byte[] b, int off, int len) {
    }
}
