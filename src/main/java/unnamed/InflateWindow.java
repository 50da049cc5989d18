package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The 32 KiB sliding window of inflate: keeps the last bytes written for the
 * back references and passes the output on, one full window at a time.
 */
final class InflateWindow {

	private static final int SIZE = 32768;

	private final byte[] window = new byte[SIZE];
	private int position = 0;
	private final OutputStream out;

	/**
	 * CRC-32 of the bytes written.
	 */
	final Crc32 checksum = new Crc32();

	InflateWindow(OutputStream out) {
		this.out = out;
	}

	void write(int b) throws IOException {
		window[position++] = (byte) b;
		if (position == SIZE) {
			flushWindow();
		}
	}

	void write(byte[] bytes) throws IOException {
		for (int i = 0; i < bytes.length; i++) {
			write(bytes[i]);
		}
	}

	/**
	 * Repeats <code>length</code> bytes found <code>distance</code> bytes back.
	 */
	void copy(int length, int distance) throws IOException {
		int from = (position - distance) & (SIZE - 1);
		while (length-- > 0) {
			write(window[from]);
			from = (from + 1) & (SIZE - 1);
		}
	}

	/**
	 * Passes on the bytes not yet written; the output itself stays open.
	 */
	void close() throws IOException {
		out.write(window, 0, position);
		checksum.update(window, 0, position);
		position = 0;
		out.flush();
	}

	private void flushWindow() throws IOException {
		out.write(window, 0, SIZE);
		checksum.update(window, 0, SIZE);
		position = 0;
	}
}
