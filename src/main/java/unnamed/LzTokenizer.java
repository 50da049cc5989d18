package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits the input into deflate's literals and back references (LZ77 over a 32 KiB window,
 * hash chains searched as far as the level allows), keeping the CRC-32 of the input.
 */
final class LzTokenizer {

	private static final int WINDOW = 32768;
	private static final int WINDOW_MASK = WINDOW - 1;
	private static final int MIN_MATCH = 3;
	private static final int MAX_MATCH = 258;
	private static final int LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
	private static final int HASH_MASK = (1 << 15) - 1;

	/**
	 * How many earlier positions are tried for a match, by level 1 to 9.
	 */
	private static final int[] CHAIN_LENGTHS = { 0, 4, 8, 16, 32, 64, 128, 256, 512, 1024 };

	private final InputStream input;
	private final byte[] buffer = new byte[2 * WINDOW];
	private final int[] head = new int[HASH_MASK + 1];
	private final int[] previous = new int[WINDOW];
	private final int maxChain;
	private final Crc32 crc = new Crc32();

	/** next byte to tokenize */
	private int pos = 0;
	/** end of the bytes read into the buffer */
	private int end = 0;
	/** bytes slid out of the buffer */
	private int base = 0;
	private boolean eof = false;

	LzTokenizer(InputStream input, int level) {
		this.input = input;
		maxChain = CHAIN_LENGTHS[level < 1 ? 1 : level > 9 ? 9 : level];
		for (int i = 0; i < head.length; i++) {
			head[i] = -1;
		}
	}

	/**
	 * @return the next literal or back reference; at the end of the input a token with <code>endOfInput</code> set
	 */
	DeflateToken nextItem() throws IOException {
		fill();
		int available = end - pos;
		if (available == 0) {
			return new DeflateToken(true);
		}
		int length = 0;
		int distance = 0;
		if (available >= MIN_MATCH) {
			int candidate = insert(pos);
			int max = available < MAX_MATCH ? available : MAX_MATCH;
			for (int chain = maxChain; chain > 0 && candidate >= 0 && pos - candidate < WINDOW; chain--) {
				int n = 0;
				while (n < max && buffer[candidate + n] == buffer[pos + n]) {
					n++;
				}
				if (n > length) {
					length = n;
					distance = pos - candidate;
					if (n == max) {
						break;
					}
				}
				candidate = previous[candidate & WINDOW_MASK];
			}
		}
		if (length < MIN_MATCH) {
			return new LiteralToken(buffer[pos++] & 0xFF);
		}
		for (int i = 1; i < length && pos + i + MIN_MATCH <= end; i++) {
			insert(pos + i);
		}
		pos += length;
		return new DeflateCode(length, distance);
	}

	/**
	 * @return how many input bytes are tokenized
	 */
	int position() {
		return base + pos;
	}

	/**
	 * @return the CRC-32 of the input read
	 */
	long crc32() {
		return crc.getValue();
	}

	/**
	 * Puts the position into its hash chain.
	 * @return the previous position with the same hash, or -1
	 */
	private int insert(int p) {
		int hash = ((buffer[p] & 0xFF) << 10 ^ (buffer[p + 1] & 0xFF) << 5 ^ (buffer[p + 2] & 0xFF)) & HASH_MASK;
		int last = head[hash];
		previous[p & WINDOW_MASK] = last;
		head[hash] = p;
		return last;
	}

	/**
	 * Reads until a longest match fits ahead of <code>pos</code>, sliding the window when the buffer is full.
	 */
	private void fill() throws IOException {
		while (!eof && end - pos < LOOKAHEAD) {
			if (end == buffer.length) {
				System.arraycopy(buffer, WINDOW, buffer, 0, WINDOW);
				pos -= WINDOW;
				end -= WINDOW;
				base += WINDOW;
				slide(head);
				slide(previous);
			}
			int n = input.read(buffer, end, buffer.length - end);
			if (n < 0) {
				eof = true;
			} else {
				crc.update(buffer, end, n);
				end += n;
			}
		}
	}

	private static void slide(int[] positions) {
		for (int i = 0; i < positions.length; i++) {
			positions[i] = positions[i] >= WINDOW ? positions[i] - WINDOW : -1;
		}
	}
}
