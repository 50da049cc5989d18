package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Children of a folder keyed by their file names (folders end with a slash).
 */
public final class EntryTable extends Hashtable {

    /**
     * Names shown while some children are cut, or null when all are shown
     */
    Vector items;

    /**
     * Hides the given (cut) children from the listing.
     */
    public final void setAttributes(String[] names) {
        items = new Vector();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (!EntryInfo.containsIgnoreCase(name, names)) {
                items.addElement(name);
            }
        }
    }

    /**
     * Shows the cut children again.
     */
    public final void clearAttributes(String[] names) {
        items = null;
    }

    /**
     * Keys the children by their current paths again (after a rename or a move).
     */
    public final void compact() {
        Vector children = new Vector();
        for (Enumeration e = elements(); e.hasMoreElements();) {
            children.addElement(e.nextElement());
        }
        clear();
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            ArchiveEntry child = (ArchiveEntry) e.nextElement();
            put(ArchiveBase.getFileName(child.path), child);
        }
    }
}
