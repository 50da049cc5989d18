package unnamed;

/*
 * Type filter
 */

public final class TypeFilter extends EntryInfo {

    EntryLocation source;

    public TypeFilter(EntryLocation feed) {
        super(2);
        this.source = feed;
    }
}
