package unnamed;

/**
 * A literal byte of deflate's output.
 */
final class LiteralToken extends DeflateToken {

	final int literal;

	LiteralToken(int literal) {
		super(false);
		this.literal = literal;
	}
}
