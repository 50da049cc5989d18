package unnamed;

public class RarFileEntry {
}
