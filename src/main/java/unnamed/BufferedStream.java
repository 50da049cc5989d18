package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream that counts its position. The last 4 bytes read stay in front of the
 * buffered data, so that a bit reader can give back the whole bytes it took too many.
 */
public class BufferedStream extends CountingInputStream {

	protected byte[] buffer;
	/** Read position in the buffer, the data starts at 4 */
	protected int bufferOffset = 4;
	/** Bytes left in the buffer from bufferOffset */
	protected int bufferCount = 0;
	/** Set once the source skipped more than asked: skip by reading then */
	protected boolean skipOvershot = false;

	public BufferedStream(InputStream input, int size) {
		super(input);
		buffer = new byte[(size > 0 ? size : 4096) + 4];
	}

	private boolean fill() throws IOException {
		// Keep the last 4 bytes read in front of the new data
		System.arraycopy(buffer, bufferOffset - 4, buffer, 0, 4);
		bufferOffset = 4;
		int count = source.read(buffer, 4, buffer.length - 4);
		bufferCount = count < 0 ? 0 : count;
		return bufferCount > 0;
	}

	public int read() throws IOException {
		if (bufferCount == 0 && !fill()) {
			return -1;
		}
		--bufferCount;
		++position;
		return buffer[bufferOffset++] & 0xff;
	}

	/**
	 * Reads until len bytes are read or the stream ends.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len && (bufferCount > 0 || fill())) {
			int count = Math.min(len - done, bufferCount);
			System.arraycopy(buffer, bufferOffset, b, off + done, count);
			bufferOffset += count;
			bufferCount -= count;
			done += count;
		}
		position += done;
		return done == 0 && len > 0 ? -1 : done;
	}

	public long skip(long n) throws IOException {
		long skipped = Math.max(0, Math.min(n, bufferCount));
		bufferOffset += skipped;
		bufferCount -= skipped;
		if (skipped < n) {
			if (skipOvershot) {
				while (skipped < n && fill()) {
					int count = (int) Math.min(n - skipped, bufferCount);
					bufferOffset += count;
					bufferCount -= count;
					skipped += count;
				}
			} else {
				skipped += source.skip(n - skipped);
			}
		}
		position += skipped;
		return skipped;
	}

	/**
	 * Gives back the last byte read (value), which is still in the buffer: it is read again next.
	 * Up to 4 bytes can be given back.
	 */
	public final void unread(int value) {
		--bufferOffset;
		++bufferCount;
		--position;
	}
}
