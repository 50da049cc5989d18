package unnamed;

import java.util.Enumeration;

final class ConcatEnumeration implements Enumeration {

	private final EntryStack first;
	private final EntryStack second;

	ConcatEnumeration(final EntryStack first, final EntryStack second) {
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
