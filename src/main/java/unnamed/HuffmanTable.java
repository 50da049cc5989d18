package unnamed;

import com.norvovik.deflib.DeflateStreamException;

/**
 * Huffman table
 */
public final class HuffmanTable {
	/**
	 * Table entries. May be null.
	 */
	Object[] table;

	/**
	 * Minimum code length found in this table.
	 */
	private int minLength;

	/**
	 * Maximum code length found in this table.
	 */
	private int maxLength;

	/**
	 * Number of bits indexing the first-level table.
	 */
	int tableBits;
	/**
	 * Bits indexing each second-level table, equal to maxLength minus tableBits.
	 */
	int subTableBits;

	protected HuffmanTable() {
	}

	/**
	 * Creates the Huffman table.
	 * 
	 * @param codeLengths
	 *            the array of code lengths
	 * @param tableBits
	 *            number of bits to start with
	 * @return the Huffman table.
	 * @throws DeflateStreamException
	 *             initialization failed
	 */
	static HuffmanTable build(byte[] codeLengths, int tableBits) throws DeflateStreamException {
		HuffmanTable huffmanTable = new HuffmanTable();
		huffmanTable.tableBits = tableBits;

		// Maximum code length in bits
		int maxAllowedCodeLength = 15;
		int[] codeLengthFrequency = new int[maxAllowedCodeLength + 1];

		int[] symbolCodes = new int[codeLengths.length];

		// Initialize to invalid values
		for (int i = 0; i < symbolCodes.length; i++) {
			symbolCodes[i] = -1;
		}

		// Frequency scan to reveal code length
		for (int i = 0; i < codeLengths.length; i++) {
			// Each length must be 0..15 or the index is out of bounds; 0 marks an unused symbol.
			codeLengthFrequency[codeLengths[i]]++;
		}

		// Determine maximum bit length
		for (huffmanTable.maxLength = maxAllowedCodeLength; huffmanTable.maxLength > 0 && codeLengthFrequency[huffmanTable.maxLength] == 0; huffmanTable.maxLength--) {
		}

		// The first level is never wider than the longest code.
		if (huffmanTable.tableBits > huffmanTable.maxLength) {
			huffmanTable.tableBits = huffmanTable.maxLength;
		}

		// Detect completely empty headers
		if (huffmanTable.maxLength == 0) {
			throw new DeflateStreamException("No symbols to code at all");
		}

		// Determine minimum bit length
		huffmanTable.minLength = 1;
		// This always stops at a used length, because maxLength > 0 is checked first.
		for (; huffmanTable.minLength <= maxAllowedCodeLength && codeLengthFrequency[huffmanTable.minLength] == 0; huffmanTable.minLength++) {
		}

		// Check for minimum length
		if (huffmanTable.tableBits < huffmanTable.minLength) {
			huffmanTable.tableBits = huffmanTable.minLength;
		}

		// Create Huffman table
		huffmanTable.table = new Object[1 << huffmanTable.tableBits];
		int tableMask = huffmanTable.table.length - 1;

		int firstCode = 0;
		// Unused symbols must not take part in code numbering.
		codeLengthFrequency[0] = 0;

		// Compute the first code of each length
		int[] nextCode = new int[maxAllowedCodeLength + 1];
		for (int i = 1; i <= maxAllowedCodeLength; i++) {
			// This parses as (firstCode + count) << 1. Lengths {2,1,3,3} give nextCode 0, 2, 6 for
			// lengths 1, 2, 3.
			firstCode = firstCode + codeLengthFrequency[i - 1] << 1;
			nextCode[i] = firstCode;
		}

		for (int symbol = 0; symbol < symbolCodes.length; symbol++) {
			int length;
			if ((length = codeLengths[symbol]) != 0) {
				// Symbols of equal length take consecutive codes in symbol order; above, symbols 2
				// and 3 get 6 and 7.
				symbolCodes[symbol] = nextCode[length];
				nextCode[length]++;
			}
		}

		huffmanTable.subTableBits = huffmanTable.maxLength - huffmanTable.tableBits;

		for (int symbol = 0; symbol < symbolCodes.length; symbol++) {
			int symbolCode = symbolCodes[symbol];
			if (symbolCode != -1) {
				int len = codeLengths[symbol];
				// Convert the symbolCode value into bit-reversed order
				int code = reverseBits(symbolCode, len);
				if (len <= huffmanTable.tableBits) {
					// Replicate for all possible values
					int rep = 1 << (huffmanTable.tableBits - len);
					HuffmanCode huffmanCode = new HuffmanCode(symbol, len);

					for (int k = rep - 1; k >= 0; k--) {
						huffmanTable.table[(k << len) | code] = huffmanCode;
					}
				} else {
					// Derive 1st entry via table
					int idx = code & tableMask;
					HuffmanCode[] subTable;
					if (huffmanTable.table[idx] == null) {
						huffmanTable.table[idx] = subTable = new HuffmanCode[1 << huffmanTable.subTableBits];
					} else {
						subTable = (HuffmanCode[]) huffmanTable.table[idx];
					}
					// Subbits
					len -= huffmanTable.tableBits;
					HuffmanCode huffmanCode = new HuffmanCode(symbol, len);
					int rep = 1 << (huffmanTable.subTableBits - len);
					int subcode = code >>> huffmanTable.tableBits;
					for (int k = rep - 1; k >= 0; k--) {
						subTable[(k << len) | subcode] = huffmanCode;
					}
				}
			}
		}

		return huffmanTable;
	}

	/**
	 * Reverses the order of the given number of low bits of a code
	 * @param code the code to reverse
	 * @param bits the number of bits in the code
	 * @return the bit-reversed code
	 */
	static int reverseBits(int code, int bits) {
		// For example, reverseBits(6, 3) turns 110 into 011, which is 3.
		int highestBit = 1 << (bits - 1);
		int reversedBitPos = 0;
		int reversed = 0;
		while (highestBit > 0) {
			reversed |= (((code & highestBit) != 0) ? 1 : 0) << reversedBitPos;
			highestBit >>= 1;
			reversedBitPos++;
		}
		return reversed;
	}
}
