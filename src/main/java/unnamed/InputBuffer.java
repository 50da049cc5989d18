package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bit input that fills its buffer one byte at a time,
 * shifting earlier bits towards the high end.
 * The end of the stream is read as zero bytes.
 */
public class InputBuffer extends BitInputStream {

	/**
	 * Creates a new instance of the input wrapper.
	 *
	 * @param in stream to read from.
	 */
	public InputBuffer(final InputStream in) {
		super(in);
	}

	/**
	 * Appends the next byte of the stream to the bit buffer.
	 */
	protected final void fillBuffer() throws IOException {
		int aByte = in.read();
		if (aByte == -1) aByte = 0;
		bitBuffer <<= 8;
		bitBuffer |= aByte;
		++bytesRead;
		bitCount += 8;
	}
}
