package unnamed;

/**
 * A token of deflate's input: a literal or a back reference, or the mark of the end of the input.
 */
public class DeflateToken {

	boolean enabled;
	
	/**
	 * @param enabled The abstract enablement state
	 */
	public DeflateToken(boolean enabled) {
		this.enabled = enabled;
	}
}
