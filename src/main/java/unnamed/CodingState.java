package unnamed;

/**
 * A state of the PPM model as it lives in the model's memory: symbol (1 byte),
 * frequency (1 byte) and successor (4 bytes).
 * 
 */
public class CodingState extends MemoryRecord {

	static final int SIZE = 6;

	public CodingState(byte[] memory) {
		super(memory);
	}

	public final int getSymbol() {
		return data[offset] & 0xff;
	}

	public final void setSymbol(int symbol) {
		data[offset] = (byte) symbol;
	}

	public final int getFreq() {
		return data[offset + 1] & 0xff;
	}

	public final void setFreq(int freq) {
		data[offset + 1] = (byte) freq;
	}

	public final int getSuccessor() {
		return Unpacker.readInt(data, offset + 2);
	}

	public final void setSuccessor(int successor) {
		Unpacker.writeInt(data, offset + 2, successor);
	}

	/**
	 * Writes a standalone copy back into this state.
	 */
	public final void setValues(SymbolState state) {
		setSymbol(state.symbol);
		setFreq(state.freq);
		setSuccessor(state.successor);
	}
}
