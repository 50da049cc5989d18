package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream that counts the bytes written to it
 */
public final class BufferedOutput extends OutputStream {

    private final OutputStream output;
    private final byte[] buffer;
    private int count;
    long bytesWritten;

    public BufferedOutput(OutputStream output) {
        this(output, 8192);
    }

    public BufferedOutput(OutputStream output, int size) {
        this.output = output;
        this.buffer = new byte[size];
    }

    public final void write(int b) throws IOException {
        if (count == buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (byte) b;
        ++bytesWritten;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        if (len > buffer.length - count) {
            flushBuffer();
        }
        if (len >= buffer.length) {
            output.write(b, off, len);
        } else {
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        }
        bytesWritten += len;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            output.write(buffer, 0, count);
            count = 0;
        }
    }

    public final void flush() throws IOException {
        flushBuffer();
        output.flush();
    }

    public final void close() throws IOException {
        flushBuffer();
        output.close();
    }
}
