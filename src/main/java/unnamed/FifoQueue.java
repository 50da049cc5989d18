package unnamed;

import com.norvovik.io.EmptyStackException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A first-in-first-out queue of objects built on Vector: items are taken from index 0.
 */
public final class FifoQueue extends Vector {

    /**
     * Removes the first object of this queue and returns that object as the value of this function.
     *
     * @return The first object of this queue (the item at index 0 of the Vector object).
     */
    public final synchronized Object pop() {
        Object obj;

        obj = this.peek();
        this.removeElementAt(0);

        return obj;
    }

    /**
     * Looks at the first object of this queue without removing it.
     *
     * @return the first object of this queue (the item at index 0 of the Vector object).
     */
    private synchronized Object peek() {
        if (this.size() == 0) {
            throw new EmptyStackException();
        }
        return this.elementAt(0);
    }

    /**
     * Tests if this queue is empty.
     *
     * @return returns true if and only if this queue contains no items; false otherwise.
     */
    public final boolean empty() {
        if (this.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns an enumeration of the components of this Vector. The returned Enumeration object will generate all items in this
     * Vector. The first item generated is the item at index 0, then the item at index 1, and so on.
     *
     * @return an enumeration of the components of this Vector
     */
    public final synchronized Enumeration elements()
    {
        return new QueueEnumeration(this);
    }

    /**
     * Accessor for protected Vector variable elementCount. Package scope necessary for QueueEnumeration access.
     *
     * @param x the FifoQueue object in which the count is requested
     * @return the 'elementCount' variable at the time.
     */
    static int getElementCount(FifoQueue x) {
        return x.elementCount;
    }

    /**
     * Accessor for protected Vector variable elementData. Package scope necessary for QueueEnumeration access.
     *
     * @param x the FifoQueue object whose element data is requested
     * @return reference to the FifoQueue's elementData array
     */
    static Object[] getElementData(FifoQueue x) {
        return x.elementData;
    }

    static int getCount(FifoQueue x) {
        return x.elementCount;
    }
}
