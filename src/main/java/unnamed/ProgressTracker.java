package unnamed;

/**
 * Adds up the processed bytes and reports them to a listener
 */
public final class ProgressTracker {

    private final ProgressListener listener;
    private final long total;
    private long processed;

    public ProgressTracker(ProgressListener listener, long total) {
        this.listener = listener;
        this.total = total;
    }

    public final void advance(long count) {
        processed += count;
        listener.onProgress(processed, total);
    }
}
