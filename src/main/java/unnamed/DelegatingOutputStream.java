/*
 * Wraps another OutputStream and forwards each call to it. Bulk writes are split into single-byte
 * writes, and close flushes before closing the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class DelegatingOutputStream extends OutputStream {

    protected OutputStream out;

    public DelegatingOutputStream(OutputStream output) {
        out = output;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte buffer[]) throws IOException {
        write(buffer, 0, buffer.length);
    }

    public void write(byte buffer[], int offset, int length) throws IOException {
        // ORing the values gives a negative result if any one is negative. That catches a negative
        // offset or length, a range past the end, and an int overflow of offset+length. For
        // example, offset 2 and length 5 on a 6-byte buffer gives 6-7=-1, so it throws.
        if ((offset | length | (buffer.length - (length + offset)) | (offset + length)) < 0) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < length; i++) {
            // Each byte goes through write(int), so a subclass that overrides only write(int)
            // still sees every byte.
            write(buffer[ offset + i]);
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        // A failed flush is swallowed so that the wrapped stream is still closed.
        try {
            flush();
        } catch (IOException ignored) {
        }
        out.close();
    }
}
