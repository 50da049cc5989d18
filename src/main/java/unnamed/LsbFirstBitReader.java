package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * LsbFirstBitReader is a wrapper around InputStream and is used
 * to read bits by chunks, least significant bits first.
 */
public final class LsbFirstBitReader extends BitReader {

	/**
	 * Creates new instance of the reader.
	 *
	 * @param in stream to read from.
	 */
	public LsbFirstBitReader(final InputStream in) {
		super(in);
	}

	public final void skipBits(final int bitCount) {
		this.bitCount -= bitCount;
		this.bitBuffer >>= bitCount;
	}

	public final int peekBits(final int bitCount) throws IOException {
		while (this.bitCount < bitCount) {
			final int b = this.source.read();
			if (b == -1) {
				throw new EOFException();
			}
			this.bitBuffer |= (b << this.bitCount);
			++this.position;
			this.bitCount += 8;
		}
		return this.bitBuffer & ((1 << bitCount) - 1);
	}
}
