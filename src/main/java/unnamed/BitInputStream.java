package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream bit by bit, most significant bits first.
 * Subclasses take the bytes into <code>bitBuffer</code>.
 */
public abstract class BitInputStream extends InputStream {

	/** The stream the bits come from */
	protected InputStream in;
	/** Bits taken from the stream; the unread ones are the lowest <code>bitCount</code> */
	protected int bitBuffer;
	protected int bitCount;
	/** Bytes taken from the stream */
	protected int bytesRead;

	public BitInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Takes the next byte of the stream into the bit buffer.
	 */
	protected abstract void fillBuffer() throws IOException;

	/**
	 * Returns the next bits (at most 24) without removing them.
	 */
	public final int peekBits(int count) throws IOException {
		while (bitCount < count) {
			fillBuffer();
		}
		return (bitBuffer >>> (bitCount - count)) & ((1 << count) - 1);
	}

	public final void skipBits(int count) {
		bitCount -= count;
	}

	public final int readBits(int count) throws IOException {
		int result = peekBits(count);
		bitCount -= count;
		return result;
	}

	/**
	 * Reads the next 8 bits as a byte.
	 */
	public int read() throws IOException {
		return readBits(8);
	}

	/**
	 * Closes the underlying stream.
	 */
	final void closeStream() throws IOException {
		in.close();
	}
}
