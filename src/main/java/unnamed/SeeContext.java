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

	final void init(int initValue) {
		shift = PpmModel.PERIOD_BITS - 4;
		sum = (initValue << shift) & 0xffff;
		count = 4;
	}

	/**
	 * Returns the escape frequency this context estimates and takes it from the sum.
	 */
	final int getMean() {
		int mean = sum >>> shift;
		sum = (sum - mean) & 0xffff;
		return mean == 0 ? 1 : mean;
	}

	/**
	 * Doubles the sum after every period of uses, the period growing until shift reaches its limit.
	 */
	final void update() {
		if (shift < PpmModel.PERIOD_BITS && --count == 0) {
			sum = (sum + sum) & 0xffff;
			count = 3 << shift++;
		}
	}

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
