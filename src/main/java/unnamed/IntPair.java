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
	
	/**
	 * Returns a String decoded from single-byte Cyrillic encoding.
	 * @param encoded_str byte array
	 * @return String decoded using the encoded string
	 */
	public static String decode(byte[] encoded_str) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < encoded_str.length; i++) {
			int code = encoded_str[i] & 0xff;
			char ch;
			if (code < 128) {				
				ch = (char)code;
			}
			else if (code < 176) {			
				ch = (char)(0x390 + code);
			}
			else if (code > 223 && code < 240) {				
				ch = (char)(0x360 + code);
			}
			else {
				ch = '-';
			}
			stringBuffer.append(ch);
		}
		return stringBuffer.toString();		
	}
	
	/**
	 * Encodes a string into a byte array.
	 * @param str The string to encode.
	 * @return A byte[] of the encoded string.
	 */
	public static byte[] encode(String str) {
		char[] decoded = str.toCharArray();
		byte[] encoded = new byte[decoded.length];
		for (int i = 0; i < decoded.length; i++) {
			int ch = decoded[i];
			byte code;
			if (ch < 128) {								
				code = (byte)ch;				
			} else if (ch >= 1040 && ch <= 1087) {								
				code = (byte)(ch - 912);				
			} else if (ch >= 1088 && ch <= 1103) {				
				code = (byte)(ch - 864);				
			} else {
				code = '-';		
			}
			encoded[i] = code;
		}
		return encoded;
	}
}
