package unnamed;

/**
 * Huffman table with a fixed number of symbols.
 * 
 */
final class LengthCodeTable extends HuffmanTable2 {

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
