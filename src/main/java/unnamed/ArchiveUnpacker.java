package unnamed;

public class ArchiveUnpacker {
}
