/*
 * Yields the first queue's elements through pop until it reports empty, then the second's; both
 * queues are held by reference, not copied.
 */
package unnamed;

import java.util.Enumeration;

final class ConcatEnumeration implements Enumeration {

	private final FifoQueue first;
	private final FifoQueue second;

	ConcatEnumeration(final FifoQueue first, final FifoQueue second) {
		this.first = first;
		this.second = second;
	}

	public final boolean hasMoreElements() {
		return !(first.isEmpty() && second.isEmpty());
	}

	public final Object nextElement() {
		return first.empty() ? second.pop() : first.pop();
	}
}
