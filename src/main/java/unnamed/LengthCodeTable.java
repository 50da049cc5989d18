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

	LengthCodeTable(boolean rar20) {
		super(rar20 ? 19 : 20);
	}	
}
