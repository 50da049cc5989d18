package unnamed;

/**
 * A token of deflate's input: a literal or a back reference, or the mark of the end of the input.
 */
public class DeflateToken {

	boolean endOfInput;
	
	/**
	 * @param endOfInput whether the token marks the end of the input
	 */
	public DeflateToken(boolean endOfInput) {
		this.endOfInput = endOfInput;
	}
}
