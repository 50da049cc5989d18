package unnamed;

/**
 * Implements Adler32 checksums.
 */
public final class AdlerChecksum {

    /**
     * The largest prime number that is less than 65536.
     */
    private static final int BASE = 65521;

    /**
     * The current checksum value.
     */
    private long adler = 1;

    public AdlerChecksum() {
    }

    /**
     * Updates the checksum with <code>len</code> bytes of <code>buf</code>
     * starting at <code>off</code>.
     * The sums are reduced modulo {@link #BASE} after every run of at most 4096 bytes.
     */
    public final void update(final byte[] buf, int off, int len) {
        long s1 = adler & 0xffff;
        long s2 = (adler >>> 16) & 0xffff;

        while (len > 0) {
            int count = Math.min(len, 4096);
            len -= count;
            do {
                s1 += (buf[off++] & 0xff);
                s2 += s1;
            } while (--count > 0);

            s1 %= BASE;
            s2 %= BASE;
        }
        adler = (s2 << 16) | s1;
    }
}
