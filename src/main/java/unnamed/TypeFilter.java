package unnamed;

/*
 * Type filter
 */

public final class TypeFilter extends EntryInfo {

    ExtensionList source;

    public TypeFilter(ExtensionList feed) {
        super(2);
        this.source = feed;
    }
}
