package unnamed;

public final class ColorProvider {

    public int[] keys;
    public int keyCount;
    public int[] startKeys;
    public int[][] combos;
    public NavigationListener listener;

    private ColorProvider() {
    }

    public ColorProvider(final int[][] tables, final NavigationListener listener) {
        this.keys = new int[32];
        this.keyCount = 0;
        this.combos = tables;
        this.listener = listener;
        this.startKeys = new int[tables.length];
        for (int i = 0; i < tables.length; i++) {
            this.startKeys[i] = tables[i][0];
        }
    }
}
