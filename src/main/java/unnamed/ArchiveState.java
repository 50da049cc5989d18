package unnamed;

/**
 * Holds a count, a ready flag and a header and body buffer.
 */
public final class ArchiveState {

    DataBuffer header = new DataBuffer(),
            body = new DataBuffer();
    int count;
    boolean ready;

    public final boolean isReady() {
        return ready;
    }

    public final DataBuffer getHeader() {
        return header;
    }

    public final DataBuffer getBody() {
        return body;
    }

    public final int getCount() {
        return count;
    }
}
