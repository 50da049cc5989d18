package unnamed;

/**
 * What the path index knows about a changed item: the kind of change (0 - new item, 1 - renamed item,
 * 2 - moved item) and, in the subclasses, where its data comes from.
 */
public class EntryInfo {

    public final int kind;

    public EntryInfo(int kind) {
        this.kind = kind;
    }
}
