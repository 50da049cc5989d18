package unnamed;

public class ArchiveCloser {
}
