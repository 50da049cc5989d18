package unnamed;

public final class ExtensionList {

    /**
     * Extension name.
     */
    String name;

    /**
     * Position of the extension data.
     */
    long position;

    /**
     * Creates an extension record.
     *
     * @param name     extension name.
     * @param position position of extension data.
     */
    ExtensionList(final String name, final long position) {
        this.name = name;
        this.position = position;
    }

    /**
     * Descriptive string containing name and position.
     *
     * @return "(name)@(position)".
     */
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.name);
        buffer.append('@');
        buffer.append(this.position);
        return buffer.toString();
    }
}
