package unnamed;

/**
 * Huffman code
 */
public final class HuffmanCode {
	/**
	 * The number of bits used for this code.
	 */
	int codeLength;

	/**
	 * The translated value for this code.
	 */
	int symbol;

	/**
	 * Construct a Huffman code from its value and number of bits.
	 */
	public HuffmanCode(int value, int numBits) {
		codeLength = numBits;
		symbol = value;
	}
}
