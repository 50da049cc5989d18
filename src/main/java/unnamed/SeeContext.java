package unnamed;

/**
 * SEE2 context with its summary, shift and count.
 * 
 */
public final class SeeContext {

	int sum;
	
	/**
	 * Adaptive attributes
	 */
	int count, shift;


	public final String toString(){		
		StringBuffer buffer = new StringBuffer();
		buffer.append("SEE2Context[");
		buffer.append("\n  size=");  buffer.append(4); 
		buffer.append("\n  summ=");  buffer.append(sum); 
		buffer.append("\n  shift="); buffer.append(shift);
		buffer.append("\n  count="); buffer.append(count);
		buffer.append("\n]");
		return buffer.toString();
	}
}
