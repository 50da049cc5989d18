package unnamed;

final public class RarEntry extends ArchiveEntry {

    RarFileHeader header;

    public RarEntry(String relativePath, RarFileHeader header) {
        super(relativePath);
        this.header = header;
    }

    RarEntry() {
    }
}
