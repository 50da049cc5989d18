package unnamed;

/**
 * Container class for two integers: a Huffman code and its length.
 * 
 */
public final class IntPair {

	/**
	 * The code, its bits in the order they are written
	 */
	int code;
	
	/**
	 * The number of bits of the code
	 */
	int length;
	
	/**
	 * @param code The code
	 * @param length The number of bits of the code
	 */
	public IntPair(int code, int length) {
		this.code = code;
		this.length = length;
	}
	
	private IntPair() {}
}
