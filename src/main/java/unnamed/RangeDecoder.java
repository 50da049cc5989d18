package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * RAR's range decoder for PPM blocks (carry-less, 32 bits): <code>low</code>,
 * <code>code</code> and <code>range</code> are unsigned. Bytes are taken while the top
 * byte of <code>low</code> and <code>low + range</code> is the same, or while the range
 * is below BOT (it is then cut to what is left of BOT's boundary).
 * 
 */
final class RangeDecoder {

	static final int TOP = 1 << 24;
	static final int BOT = 1 << 15;

	private InputStream input;
	private int low;
	private int code;
	private int range;

	/** The interval of the decoded symbol and the total it belongs to */
	int lowCount;
	int highCount;
	int scale;

	final void init(InputStream input) throws IOException {
		this.input = input;
		low = 0;
		code = 0;
		range = -1;
		for (int i = 0; i < 4; i++) {
			code = (code << 8) | readByte();
		}
	}

	private int readByte() throws IOException {
		return input.read() & 0xff;
	}

	private static int divide(int a, int b) {
		return (int) ((a & 0xffffffffL) / (b & 0xffffffffL));
	}

	/**
	 * @return where the code lies within <code>scale</code> (unsigned)
	 */
	final int getCurrentCount() {
		range = divide(range, scale);
		return divide(code - low, range);
	}

	/**
	 * @return where the code lies within <code>1 &lt;&lt; shift</code> (unsigned)
	 */
	final int getCurrentShiftCount(int shift) {
		range >>>= shift;
		return divide(code - low, range);
	}

	/**
	 * Narrows the range to the decoded symbol's interval.
	 */
	final void decode() {
		low += range * lowCount;
		range *= highCount - lowCount;
	}

	final void normalize() throws IOException {
		while (true) {
			if (((low ^ (low + range)) & 0xffffffffL) >= TOP) {
				if ((range & 0xffffffffL) >= BOT) {
					return;
				}
				range = -low & (BOT - 1);
			}
			code = (code << 8) | readByte();
			range <<= 8;
			low <<= 8;
		}
	}
}
