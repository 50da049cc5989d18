package unnamed;

/*
 * A moved item and where it lies in the archive as it was opened
 */

public final class MovedEntryInfo extends EntryInfo {

    EntryLocation source;

    public MovedEntryInfo(EntryLocation source) {
        super(2);
        this.source = source;
    }
}
