package unnamed;

public abstract class ArrayUtil {

    public byte[] bytes;
    public int length;

    public ArrayUtil() {
    }

    public static boolean contentEquals(final byte[] a1, final byte[] a2) {
        if (a1.length != a2.length) return false;
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) return false;
        }
        return true;
    }

    public ArrayUtil(final byte[] bytes) {
        this.bytes = bytes;
    }

    public void setLength(final int length) {
        this.length = length;
    }
}
