/*
 * Computes a CRC-32 incrementally: a lookup table is built once at class load, update folds in
 * bytes, and getValue returns the finished checksum.
 */
package unnamed;

/**
 * This class represents a CRC32 checksum calculation with
 * the 0xEDB88320 polynomial.
 */
public final class Crc32 {
	private int crc = 0xffffffff;
	private static int[] crcTable = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				final boolean b = (c & 1) != 0;
				c = c >>> 1;
				if (b) {
					c = c ^ 0xEDB88320;

				}
			}
			crcTable[n] = c;
		}
	}

	public final long getValue() {
		// Inverts the register and masks it so the result is non-negative.
		return ~crc & 0xFFFFFFFFL;
	}

	public final void update(final byte[] buf, int off, final int len) {
		for (int n = 0; n < len; n++) {
			crc = crcTable[(crc ^ buf[off++]) & 0xFF] ^ (crc >>> 8);
		}
	}
}
