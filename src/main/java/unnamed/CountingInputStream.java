package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an underlying stream and keeps count of the position in it.
 * Mark and reset are passed on to the underlying stream.
 */
public class CountingInputStream extends InputStream {
	protected volatile InputStream source;
	protected int position = 0;
	private int markPosition = 0;

	/**
	 * constructor that takes a stream.
	 * 
	 * @param input
	 *            the underlying stream
	 */
	public CountingInputStream(InputStream input) {
		source = input;
	}

	public int read() throws IOException {
		int result = source.read();
		// End of stream returns -1 and leaves the position unchanged.
		if (result >= 0) position++;
		return result;
	}

	public int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = source.read(b, off, len);
		// Only positive counts advance the position, so -1 and 0 leave it as is.
		if (count > 0) position += count;
		return count;
	}

	public long skip(long n) throws IOException {
		long skipped = source.skip(n);
		position += skipped;
		return skipped;
	}

	public int available() throws IOException {
		return source.available();
	}

	public void close() {
		try {
			source.close();
		} catch (Throwable thrown) {
			// close declares no exception, so an IOException from the source passes through
			// unchecked.
			throw rethrowUnchecked(thrown);
		}
	}

	public void mark(int limit) {
		System.out.println("Mark called");
		markPosition = position;
		source.mark(limit);
	}

	synchronized public void reset() throws IOException {
		// Restores the count saved by mark, keeping it in step with the rewound source.
		position = markPosition;
		source.reset();
	}

	public boolean markSupported() {
		return source.markSupported();
	}

	public int getPosition() {
		return this.position;
	}

	// Passes a checked exception on without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is unchecked, so the Throwable is thrown as it is. The return type only lets
		// callers write throw.
		throw (T) thrown;
	}
}
