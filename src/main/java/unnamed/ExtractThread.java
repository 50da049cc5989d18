package unnamed;

public final class ExtractThread extends Thread {

    private final ColorProvider owner;
    private final int index;

    public ExtractThread(ColorProvider owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public void run() {
        owner.listener.onMenuAction(index);
    }
}
