package unnamed;

public class EntryInfo {
}
