package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores information about supported archive types and their extensions.
 * Access to particular entry may be done using archive filepath.
 */
public final class FileTypeIndex extends Hashtable {

    /**
     * Indicates whether any {@link ArchiveType icon} was assigned
     * to any archive type entry.
     */
    boolean hasIcons;

    /**
     * Extensions corresponding to this map entries.
     */
    String[] extensions;

    /**
     * Set up a new instance of the index using
     * provided array of archive types.
     *
     * @param types list of archive types.
     */
    public FileTypeIndex(final ArchiveType[] types) {
        this.hasIcons = false;
        if (types == null) return;
        // add entries grouping by extensions
        final Vector keys = new Vector();
        for (int i = 0; i < types.length; i++) {
            final ArchiveType t = types[i];
            final String[] exts = t.extensions;
            hasIcons |= t.icon != null;
            for (int j = 0; j < exts.length; j++) {
                put(exts[j], t);
                keys.addElement(exts[j]);
            }
        }
        this.extensions = new String[keys.size()];
        keys.copyInto(this.extensions);
    }

    /**
     * Retrieves entry from the index using a {@link java.lang.String filename}.
     * <br/>
     * @param filename path or file name of the archive file.
     * @return the related entry or <code>null</code> if there is no such
     * entry in this index.
     */
    public final Object get(final Object filename) {
        return filename instanceof String ? findType((String) filename) : null;
    }

    /**
     * <p/>
     * Fully analogical to {@link FileTypeIndex#get(Object)} except that this method
     * returns typed value and doesn't require cast operation.
     *
     * @param filename filename to find by.
     * @return {@link unnamed.ArchiveType} associated with
     * supposed extension of given filename.
     */
    public final ArchiveType findType(final String filename) {
        return (ArchiveType) super.get(
                PathUtil.getExtension(filename).toLowerCase());
    }
}
