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
    Vector visibleNames;

    /**
     * Hides the given (cut) children from the listing.
     */
    public final void hideEntries(String[] names) {
        visibleNames = new Vector();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (!PathUtil.containsIgnoreCase(name, names)) {
                visibleNames.addElement(name);
            }
        }
    }

    /**
     * Shows the cut children again.
     */
    public final void showEntries(String[] names) {
        visibleNames = null;
    }

    /**
     * Keys the children by their current paths again (after a rename or a move).
     */
    public final void updateKeys() {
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
