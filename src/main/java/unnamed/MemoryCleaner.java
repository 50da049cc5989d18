package unnamed;

public class MemoryCleaner {
}
