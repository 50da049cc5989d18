package unnamed;

/**
 * An item of a ZIP archive as its headers describe it
 */
public final class ZipFileEntry extends ArchiveEntry {

    /** Version made by */
    int versionMadeBy;
    /** Version needed to extract */
    int versionNeeded;
    /** Compression method */
    int compressionMethod;
    /** CRC-32 of the data */
    long crc32;
    /** The name is kept in UTF-8 (flag 0x800), not in the Cyrillic code page CP866 */
    boolean utf8;

    ZipFileEntry() {
    }

    public ZipFileEntry(String name) {
        super(name);
    }
}
