package unnamed;

public abstract class ArrayUtil {

    public byte[] data;
    public int offset;

    public ArrayUtil() {
    }

    public static boolean arraysEqual(final byte[] a1, final byte[] a2) {
        if (a1.length != a2.length) return false;
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) return false;
        }
        return true;
    }

    public ArrayUtil(final byte[] bytes) {
        this.data = bytes;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }
}
