/*
 * Compares two byte arrays element by element; arrays of different lengths are never equal.
 */
package unnamed;

public abstract class ArrayUtil {

    public static boolean arraysEqual(final byte[] a1, final byte[] a2) {
        if (a1.length != a2.length) return false;
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) return false;
        }
        return true;
    }
}
