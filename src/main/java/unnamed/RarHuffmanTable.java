package unnamed;

/**
 * Decoding table of a canonical Huffman code, built by RarUnpacker.buildTable.
 */
public class RarHuffmanTable {

	/** Upper limit (left-aligned to 16 bits) of the codes of each length */
	final int[] decodeLimits = new int[16];
	/** Index in <code>symbols</code> of the first code of each length */
	final int[] decodePositions = new int[16];
	/** Symbols sorted by code */
	final int[] symbols;
	int symbolCount;

	RarHuffmanTable(int size) {
		symbols = new int[size];
	}
}
