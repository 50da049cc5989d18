package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Stores information about archive type like its name and supported extensions.
 */
public final class ArchiveType {

    /**
     * Name of the type.
     */
    public String name;

    /**
     * Archive extensions.
     */
    public String[] extensions;

    /**
     * Icon of the type, <code>null</code> if none.
     */
    public Image icon;

    /**
     * Archive description.
     */
    public String description;

    /**
     * Creates an info object for an archive with no specific icon.
     *
     * @param name       name of the archive.
     * @param extensions extensions associated with the archive.
     */
    public ArchiveType(final String name, final String[] extensions) {
        this(name, extensions, null);
    }

    /**
     * Creates an info object for an archive with <code>description</code> and no icon.
     * Extensions are stored lower-cased and without a leading dot.
     *
     * @param name        name of the archive.
     * @param extensions  extensions associated with the archive.
     * @param description archive description.
     */
    public ArchiveType(final String name,
                       final String[] extensions,
                       final String description) {
        // The caller's array is rewritten in place and kept, so this object and the caller share
        // it. Each extension must be non-empty because its first character is read.
        this.name = name;
        this.extensions = extensions;
        this.icon = null;
        this.description = description;
        for (int i = 0; i < extensions.length; i++) {
            String e = extensions[i];
            if (e.charAt(0) == '.') {
                e = e.substring(1);
            }
            extensions[i] = e.toLowerCase();
        }
    }

    /**
     * Checks if a given extension matches a supported one.
     * A dot at the beginning is ignored.
     *
     * @param ext extension to test.
     * @return result of the test.
     */
    public final boolean matchesExtension(final String ext) {
        // ext must be non-empty. Case is ignored, so "ZIP" and ".zip" both match a stored "zip".
        return PathUtil.containsIgnoreCase(ext.charAt(0) == '.' ? ext.substring(1) : ext, this.extensions);
    }

    /**
     * Checks if a particular filename is recognized as
     * a file containing this type of archive using {@link PathUtil#getExtensionWithDot(String, boolean)}.
     *
     * @param filename filename or full path.
     * @return <code>true</code> if filename matches files of this type.
     */
    public final boolean matches(final String filename) {
        // Gets the extension without its dot. This is null when the name has no usable extension,
        // and then nothing matches. For "x.tar.gz" it is "tar.gz".
        final String ext = PathUtil.getExtensionWithDot(filename, false);
        return ext != null && matchesExtension(ext);
    }

    /**
     * Name of the archive.
     *
     * @return the name.
     */
    public final String toString() {
        return this.name;
    }

    /**
     * Hashes the upper-cased name so that names equal ignoring case also get equal hashes, as
     * equals requires.
     */
    public final int hashCode() {
        return this.name.toUpperCase().hashCode();
    }

    /**
     * Two types are equal by name alone, ignoring case. Extensions, icon and description are not
     * compared.
     */
    public final boolean equals(final Object obj) {
        if (!(obj instanceof ArchiveType)) {
            return false;
        } else {
            final ArchiveType item = (ArchiveType) obj;
            return this.name.equalsIgnoreCase(item.name);
        }
    }
}
