/*
 * Orders file name lists: an in-place string sort, a grouping by extension in the given type order
 * with unknown types last, and an in-place running sum.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SortUtils {

    /**
     * Each later element that compareTo finds smaller, case-sensitively, is swapped to left, so
     * left ends with the minimum of the rest; a non-String throws IllegalArgumentException,
     * possibly after partial reordering.
     */
    public static void sortStrings(Vector vec) {
        int size = vec.size();
        for (int left = 0; left < size; left++) {
            for (int right = left + 1; right < size; right++) {
                String a, b;
                try {
                    a = (String) vec.elementAt(right);
                    b = (String) vec.elementAt(left);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException(
                            "Vector contains non-String elements");
                }
                if (a.compareTo(b) < 0) {
                    vec.setElementAt(a, left);
                    vec.setElementAt(b, right);
                }
            }
        }
    }

    /**
     * E.g. names [b.zip, readme, a.txt, c.zip] with types [zip, rar] become [b.zip, c.zip, a.txt,
     * readme] and the result is [2, 0], one count per type.
     */
    public static int[] partitionByType(Vector names, String[] typesToSort) {
        // The first type alone decides whether extensions are compared with their leading dot.
        boolean dotPresent = typesToSort[0].startsWith(".");
        int[] filesBySortedTypes = new int[typesToSort.length];
        Vector unknownType = new Vector();
        Vector[] supportedTypes = new Vector[typesToSort.length];
        Enumeration en = names.elements();
        String name, type;
        while (en.hasMoreElements()) {
            try {
                name = (String) en.nextElement();
                if (typesToSort == null) {
                    throw new NullPointerException("List of supported types can't be null");
                }
                // Matching is exact and case-sensitive; x.tar.gz yields tar.gz, so such names
                // match only a tar.gz type.
                type = PathUtil.getExtensionWithDot(name, dotPresent);
                int index = type == null ? -1 :
                    PathUtil.indexOf(type, typesToSort);
                if (index == -1) {
                    unknownType.addElement(name);
                } else {
                    if (supportedTypes[index] == null) {
                        supportedTypes[index] = new Vector();
                    }
                    supportedTypes[index].addElement(name);
                }
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(
                        "Vector contains non-String elements");
            }
        }
        // Cleared only after every name was classified, so a ClassCastException leaves the
        // caller's vector unchanged.
        names.removeAllElements();
        Vector vec;
        Enumeration en2;
        for (int i = 0; i < supportedTypes.length; i++) {
            if (supportedTypes[i] == null) {
                filesBySortedTypes[i] = 0;
                continue;
            }
            vec = supportedTypes[i];
            sortStrings(vec);
            filesBySortedTypes[i] = vec.size();
            en2 = vec.elements();
            while (en2.hasMoreElements()) {
                names.addElement(en2.nextElement());
            }
        }
        sortStrings(unknownType);
        en2 = unknownType.elements();
        while (en2.hasMoreElements()) {
            names.addElement(en2.nextElement());
        }
        return filesBySortedTypes;
    }

    /**
     * Turns each entry into offset plus the sum of original entries up to it; going from the end
     * reads earlier entries before they change. E.g. [2, 0, 3] with offset 1 becomes [3, 3, 6].
     */
    public static void prefixSum(final int[] array, final int offset) {
        for (int index = array.length - 1; index >= 0; index--) {
            for (int i = 0; i < index; i++) {
                array[index] += array[i];
            }
            array[index] += offset;
        }
    }

    private SortUtils() {
    }
}
