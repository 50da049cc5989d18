/*
 * Walks the given array in index order, without copying it; calling nextElement past the end
 * throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.util.Enumeration;

final public class NodeEnumeration implements Enumeration {

    private int position;
    private final Object[] elements;

    public NodeEnumeration(Object[] elements) {
        this.elements = elements;
        this.position = 0;
    }

    public final boolean hasMoreElements() {
        return position < elements.length;
    }

    public final Object nextElement() {
        return elements[position++];
    }
}
