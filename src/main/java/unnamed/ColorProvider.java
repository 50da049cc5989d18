package unnamed;

public final class ColorProvider {

    public int[] stack;
    public int depth;
    public int[] baseValues;
    public int[][] tables;
    public NavigationListener listener;

    private ColorProvider() {
    }

    public ColorProvider(final int[][] tables, final NavigationListener listener) {
        this.stack = new int[32];
        this.depth = 0;
        this.tables = tables;
        this.listener = listener;
        this.baseValues = new int[tables.length];
        for (int i = 0; i < tables.length; i++) {
            this.baseValues[i] = tables[i][0];
        }
    }
}
