package unnamed;

/**
 * What the path index knows about a changed item: the kind of change (0 - new item, 1 - renamed item,
 * 2 - moved item) and, in the subclasses, where its data comes from. Also holds the string array lookups.
 */
public class EntryInfo {

    public final int kind;

    public EntryInfo(int kind) {
        this.kind = kind;
    }

    /**
     * Tells whether the name ends with one of the patterns, ignoring case.
     */
    public static boolean matches(String name, String[] patterns) {
        String lowerName = name.toLowerCase();
        for (int i = 0; i < patterns.length; i++) {
            if (lowerName.endsWith(patterns[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsIgnoreCase(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return index of the value in the array or -1
     */
    public static int indexOf(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean endsWithAny(String name, String[] endings) {
        for (int i = 0; i < endings.length; i++) {
            if (name.endsWith(endings[i])) {
                return true;
            }
        }
        return false;
    }
}
