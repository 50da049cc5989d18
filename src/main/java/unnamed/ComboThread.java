/*
 * Runs one call to the owner's listener onCombo on its own thread, passing the index given at
 * construction.
 */
package unnamed;

public final class ComboThread extends Thread {

    private final ComboTracker owner;
    private final int index;

    public ComboThread(ComboTracker owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public void run() {
        owner.listener.onCombo(index);
    }
}
