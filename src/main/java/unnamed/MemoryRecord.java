package unnamed;

/**
 * A record in the PPM model's memory: the memory and the offset the record starts at.
 */
public abstract class MemoryRecord {

    public byte[] data;
    public int offset;

    public MemoryRecord() {
    }

    public MemoryRecord(final byte[] bytes) {
        this.data = bytes;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }
}
