package unnamed;

public final class EntryLocation {

    /**
     * Path of the entry.
     */
    String path;

    /**
     * Position of the entry's header in the archive.
     */
    long position;

    /**
     * Creates a location record.
     *
     * @param path     path of the entry.
     * @param position position of the entry's header.
     */
    EntryLocation(final String path, final long position) {
        this.path = path;
        this.position = position;
    }

    /**
     * Descriptive string containing path and position.
     *
     * @return "(path)@(position)".
     */
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.path);
        buffer.append('@');
        buffer.append(this.position);
        return buffer.toString();
    }
}
