package unnamed;

/**
 * Huffman table with a fixed number of symbols.
 * 
 */
final class LengthCodeTable extends RarHuffmanTable {

	LengthCodeTable(byte flag) {
		super(28);
	}

	LengthCodeTable() {
		super(17);
	}

	LengthCodeTable(boolean flag) {
		super(flag ? 19 : 20);
	}	
}
