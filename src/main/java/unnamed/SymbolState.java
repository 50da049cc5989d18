/*
 * Holds one symbol, its frequency and a successor link, with symbol and frequency kept to 0–255 by
 * masking; copyFrom loads all three from a CodingState.
 */
package unnamed;

public final class SymbolState {

	int symbol;
	int freq;
	int successor;

	public final void setSymbol(int symbol) {
		// Masking keeps only the low byte, so 300 becomes 44.
		this.symbol = symbol & 0xff;
	}

	public final void setFreq(int freq) {
		this.freq = freq & 0xff;
	}

	public final void copyFrom(CodingState src) {
		this.setFreq(src.getFreq());
		this.successor = src.getSuccessor();
		this.setSymbol(src.getSymbol());
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("State[");
		sb.append("\n  symbol=").append(symbol);
		sb.append("\n  freq=").append(freq);
		sb.append("\n  successor=").append(successor);
		sb.append("\n]");
		return sb.toString();
	}
}
