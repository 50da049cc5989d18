/*
 * Represents one archive entry by its path with any leading slash stripped, its header offset,
 * sizes and times. A path ending in "/" makes the entry a directory with a child table. Equality
 * and hashing ignore the case of the path.
 */
package unnamed;

import java.util.Date;

public class ArchiveEntry {

    String path;
    EntryTable children = null;
    long headerOffset;
    public long originalSize, compressedSize;
    public long startTime, endTime;
    Date modifiedDate;

    /**
     * Leaves path and children null, so the entry is not a directory, and hashCode and equals fall
     * back to their null-path branches.
     */
    protected ArchiveEntry() {
    }

    /**
     * @param relativePath relative path for this entry.
     */
    protected ArchiveEntry(String relativePath) {

        if (relativePath == null) {
            throw new IllegalArgumentException("Relative path can't be null");
        }

        this.path = ArchiveBase.stripLeadingSlash(relativePath);

        // Tests the argument as given, not the stripped path, so "docs/" gets a child table and
        // "docs/a.txt" does not.
        if (relativePath.endsWith("/")) {
            this.children = new EntryTable();
        }
    }

    public String getName() {
        return path;
    }

    public final boolean isDirectory() {
        return this.children != null;
    }

    /**
     * Gets the location of this entry: the pair of its path and header offset.
     */
    public final EntryLocation getLocation() {
        return new EntryLocation(path, headerOffset);
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public int hashCode() {
        // Lower-casing the path lets "A.TXT" and "a.txt", which equals treats as one entry,
        // produce the same hash.
        return 237 + (this.path != null ? this.path.toLowerCase().hashCode() : 0);
    }

    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        // Exact class comparison: an instance of a subclass never equals a plain ArchiveEntry,
        // even with the same path.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ArchiveEntry other = (ArchiveEntry) obj;

        if ((path == null) ? (other.path != null) : !path.equalsIgnoreCase(other.path)) {
            return false;
        }

        return true;
    }
}
