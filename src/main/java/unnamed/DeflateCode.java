package unnamed;

/**
 * A back reference of deflate, held as its length and distance codes with their extra bits.
 */
final class DeflateCode extends DeflateToken {

	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
			67, 83, 99, 115, 131, 163, 195, 227, 258 };

	private static final int[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
			769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };

	short lengthCode;
	int lengthExtra;
	int lengthBits;
	byte distCode;
	int distExtra;
	int distBits;

	/**
	 * @param length match length, 3 to 258
	 * @param distance match distance, 1 to 32768
	 */
	DeflateCode(int length, int distance) {
		super(false);
		int i = LENGTH_BASE.length - 1;
		while (LENGTH_BASE[i] > length) {
			i--;
		}
		lengthCode = (short) (257 + i);
		lengthBits = (i < 8 || i == 28) ? 0 : (i - 4) / 4;
		lengthExtra = length - LENGTH_BASE[i];

		i = DISTANCE_BASE.length - 1;
		while (DISTANCE_BASE[i] > distance) {
			i--;
		}
		distCode = (byte) i;
		distBits = i < 4 ? 0 : (i - 2) / 2;
		distExtra = distance - DISTANCE_BASE[i];
	}
}
