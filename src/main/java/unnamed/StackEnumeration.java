package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class StackEnumeration implements Enumeration {

	private int index;
	private final EntryStack source;

	StackEnumeration(final EntryStack entries) {
		this.source = entries;
		this.index = 0;
	}

	public final boolean hasMoreElements() {
		return index < EntryStack.getElementCount(source);
	}

	public final Object nextElement() {
		if (hasMoreElements()) {
			return EntryStack.getElementData(source)[index++];
		} else {
			throw new NoSuchElementException( "No more elements left (" + EntryStack.getCount(source ) + " total)");
		}
	}
}
