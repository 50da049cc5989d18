package unnamed;

public final class SortUtils {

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
