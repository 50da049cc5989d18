package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sliding window of the unpacked data. Bytes are written to the output
 * stream when the window is full and on flush.
 */
public final class OutputWindow {

	/** Largest RAR dictionary */
	private static final int MAX_SIZE = 0x400000;

	private byte[] data;
	private int mask;
	private int position;
	/** Bytes before <code>position</code> not yet written out */
	private int pending;
	private OutputStream out;

	/**
	 * @param out stream for the unpacked data
	 * @param solid whether later files will refer to this data
	 * @param length size of the unpacked data (the window needs no more)
	 */
	public OutputWindow(OutputStream out, boolean solid, long length) {
		int size = 1;
		while (size < MAX_SIZE && (solid || size < length)) {
			size <<= 1;
		}
		data = new byte[size];
		mask = size - 1;
		this.out = out;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		data[position] = (byte) b;
		position = (position + 1) & mask;
		if (++pending == data.length) {
			flush();
		}
	}

	/**
	 * Repeats <code>length</code> bytes that start <code>distance</code> bytes back.
	 */
	public void copyMatch(int length, int distance) throws IOException {
		int from = position - distance;
		while (length-- > 0) {
			write(data[from++ & mask]);
		}
	}

	public void flush() throws IOException {
		int start = (position - pending) & mask;
		if (start + pending > data.length) {
			out.write(data, start, data.length - start);
			pending -= data.length - start;
			start = 0;
		}
		out.write(data, start, pending);
		pending = 0;
	}

	/**
	 * Writes out the pending bytes and drops the window; the stream stays open.
	 */
	public void close() throws IOException {
		flush();
		data = null;
		out = null;
	}
}
