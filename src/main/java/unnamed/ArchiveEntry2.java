package unnamed;

final public class ArchiveEntry2 extends ArchiveEntry {

    RarFileHeader header;

    public ArchiveEntry2(String relativePath, RarFileHeader handler) {
        super(relativePath);
        this.header = handler;
    }

    ArchiveEntry2() {
    }
}
