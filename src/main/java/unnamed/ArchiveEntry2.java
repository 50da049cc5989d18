package unnamed;

final public class ArchiveEntry2 extends ArchiveEntry {

    RarFileHeader handler;

    public ArchiveEntry2(String relativePath, RarFileHeader handler) {
        super(relativePath);
        this.handler = handler;
    }

    ArchiveEntry2() {
    }
}
