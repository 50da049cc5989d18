package unnamed;

public final class TarArchive extends ArchiveBase {
}
