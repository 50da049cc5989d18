package unnamed;

/**
 * A literal byte of deflate's output.
 */
final class LiteralToken extends GradientImages {

	final int literal;

	LiteralToken(int literal) {
		super(false);
		this.literal = literal;
	}
}
