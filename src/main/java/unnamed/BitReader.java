package unnamed;

import com.norvovik.deflib.ExtraBytesReadException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <code>BitReader</code> reads its source bit by bit. {@link BitReader#read()} first aligns
 * to the next byte boundary (with the help of {@link BitReader#alignToByte()})
 */
public abstract class BitReader extends CountingInputStream {

	/** <code>bitBuffer</code> holds the bit string to read */
	protected int bitBuffer = 0;
	/** <code>bitCount</code> keeps track of the bits amount left in the bitBuffer */
	protected int bitCount = 0;

	public BitReader(InputStream source) {
		super(source);
	}

	/**
	 * Reads @param bitCount bits and removes them from the buffer
	 * @param bitCount - the number of bits to read
	 * @return int consisting of read bits
	 * @throws IOException
	 */
	public final int readBits(int bitCount) throws IOException {

		int result = this.peekBits(bitCount);
		this.skipBits(bitCount);
		return result;
	}

	public final byte [] readBytes(int length) throws IOException {

		byte [] result = new byte [length];
		int p = 0;

		this.alignToByte();
		// After aligning, bitCount is a multiple of 8, so each pass takes one whole buffered byte
		// before the source is read directly.
		for (; this.bitCount > 0 && length != 0; length--) result[p++] = (byte) this.read();
		// Read the remaining bytes directly from the source stream
		for (int count; length > 0; p += count, length -= count) {
			if ((count = this.source.read(result, p, length)) < 0) throw new EOFException();
			// Reading the source directly goes around this stream, so position is advanced here by
			// the count actually read.
			this.position += count;
		}

		return result;
	}

	/**
	 * Skips all remaining bits of the current byte
	 */
	protected final void alignToByte() { this.skipBits(this.bitCount % 8); }

	// CountingInputStream
	public int read() throws IOException {

		if (this.bitCount >= 8) {

			this.alignToByte();
			return this.readBits(8);
		} else {
			
			// Fewer than 8 bits is only part of a byte; it is dropped so the next byte comes whole
			// from the source.
			this.bitBuffer = 0;
			this.bitCount = 0;
			return super.read();
		}
	}

	/**
	 * Skips the specified number of <code>bitCount</code> bits
	 * @param bitCount - bits to skip
	 */
	public abstract void skipBits(int bitCount);

	/**
	 * Returns the next bits without removing them, so they can be read more than once
	 * @param bitCount - the number of bits to read
	 * @return - the read bits, held as integer
	 * @throws IOException
	 */
	public abstract int peekBits(int bitCount) throws IOException;

	/**
	 * @return - how many bytes are actually consumed from the source, not counting whole bytes still held in the bit buffer
	 */
	public final int getPosition() { return this.position - this.bitCount / 8; }

	/**
	 * The source is not closed here; only whole buffered bytes are handed back to it.
	 */
	public void close() {

		this.returnUnusedBytes();
	}

	/**
	 *  Returns the unused whole bytes back to the {@link BufferedStream}
	 */
	protected final void returnUnusedBytes() {

		try {

			// With fewer than 8 bits there is no whole byte to return; any source other than a
			// BufferedStream gets an exception.
			if (this.bitCount >= 8) {
				if (this.source instanceof BufferedStream) {

					// Byte-align the last byte in bitBuffer
					this.alignToByte();

					// Now push back the rest as whole bytes
					while (this.bitCount >= 8) {

						int value = 0;
						try { value = this.readBits(8); }
						catch (IOException ioe) {}
						((BufferedStream) this.source).unread(value);

						Logger.getInstance().fine("Punched back: " + value);
					}
				} else throw new ExtraBytesReadException("Extra byte of the stream was read");
			}
		} catch (Throwable t) { throw sneakyThrow(t); }
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

		// The cast to T is erased at runtime, so a checked exception leaves this method without
		// being declared.
		throw (T) thrown;
	}
}
