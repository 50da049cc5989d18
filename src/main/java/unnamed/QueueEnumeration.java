package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class QueueEnumeration implements Enumeration {

	private int index;
	private final FifoQueue source;

	QueueEnumeration(final FifoQueue entries) {
		this.source = entries;
		this.index = 0;
	}

	public final boolean hasMoreElements() {
		return index < FifoQueue.getElementCount(source);
	}

	public final Object nextElement() {
		if (hasMoreElements()) {
			return FifoQueue.getElementData(source)[index++];
		} else {
			throw new NoSuchElementException( "No more elements left (" + FifoQueue.getCount(source ) + " total)");
		}
	}
}
