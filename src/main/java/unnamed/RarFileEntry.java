package unnamed;

/**
 * An item of a ZIP archive as its headers describe it
 */
public final class RarFileEntry extends ArchiveEntry {

    /** Version made by */
    int hostOs;
    /** Version needed to extract */
    int packMethod;
    /** Compression method */
    int fileAttr;
    /** CRC-32 of the data */
    long fileTime;
    /** The name is kept in UTF-8 (flag 0x800), not in the Cyrillic code page */
    boolean utf8;

    RarFileEntry() {
    }

    public RarFileEntry(String name) {
        super(name);
    }
}
