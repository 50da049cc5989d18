package unnamed;

public final class ComboTracker {

    public int[] keys;
    public int keyCount;
    public int[] startKeys;
    public int[][] combos;
    public ComboListener listener;

    private ComboTracker() {
    }

    public ComboTracker(final int[][] combos, final ComboListener listener) {
        this.keys = new int[32];
        this.keyCount = 0;
        this.combos = combos;
        this.listener = listener;
        this.startKeys = new int[combos.length];
        for (int i = 0; i < combos.length; i++) {
            this.startKeys[i] = combos[i][0];
        }
    }
}
