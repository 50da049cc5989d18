package unnamed;

/**
 * A symbol of deflate's code length alphabet and the run length that its extra bits carry (0 for a plain length).
 */
public final class CodeLengthRun {

    public int symbol;
    public int runLength;

    public CodeLengthRun(final int symbol, final int runLength) {
        this.symbol = symbol;
        this.runLength = runLength;
    }
}
