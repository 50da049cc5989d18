package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Rules of the RAR 2.0 and 2.9 decoders and the window, through Unpacker as RarArchive calls it, on data packed
 * here by hand from the format's rules.
 */
public class RarDecoderTest {

    /** Bits written most significant first, as RAR reads them. */
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                acc = acc << 1 | value >>> i & 1;
                if (++count == 8) {
                    out.write(acc);
                    acc = count = 0;
                }
            }
            return this;
        }

        /** Symbol s of the table at lengths[from]: all its symbols have one length, so the code is the rank. */
        Bits sym(int[] lengths, int from, int s) {
            int rank = 0;
            for (int i = from; i < from + s; i++) {
                rank += lengths[i] != 0 ? 1 : 0;
            }
            return put(rank, lengths[from + s]);
        }

        Bits align() {
            return count == 0 ? this : put(0, 8 - count);
        }

        byte[] bytes() {
            return align().out.toByteArray();
        }
    }

    /** The output that the codes stand for. */
    static final class Ref {
        byte[] data = new byte[10000];
        int size;

        Ref lit(int c) {
            data[size++] = (byte) c;
            return this;
        }

        Ref copy(int length, int distance) {
            for (; length > 0; length--, size++) {
                data[size] = data[size - distance];
            }
            return this;
        }

        byte[] from(int start) {
            return Arrays.copyOfRange(data, start, size);
        }
    }

    /** RAR 2.9 tables (the bit-length code of each symbol is the symbol, 5 bits); with keep, lengths are deltas. */
    static Bits tables29(Bits b, int[] lengths, boolean keep) {
        b.align().put(keep ? 1 : 0, 2);
        for (int i = 0; i < 20; i++) {
            b.put(5, 4);
        }
        return lengths(b, lengths, 404, true, !keep);
    }

    /** RAR 2.0 tables: LZ (channels 0) or audio. */
    static Bits tables20(Bits b, int[] lengths, int channels) {
        b.put(channels > 0 ? 2 : 0, 2);
        if (channels > 0) {
            b.put(channels - 1, 2);
        }
        for (int i = 0; i < 19; i++) {
            b.put(5, 4);
        }
        return lengths(b, lengths, channels > 0 ? 257 * channels : 374, false, true);
    }

    /** Code lengths, zero runs with their run codes and runs of one length with the repeat code 16. */
    private static Bits lengths(Bits b, int[] lengths, int n, boolean rar29, boolean runs) {
        for (int i = 0; i < n;) {
            int run = 1;
            while (runs && i + run < n && lengths[i + run] == lengths[i] && run < 138) {
                run++;
            }
            if (run >= 11 && lengths[i] == 0) {
                b.put(rar29 ? 19 : 18, 5).put(run - 11, 7);
            } else if (run >= 3 && lengths[i] == 0) {
                b.put(rar29 ? 18 : 17, 5).put((run = Math.min(run, 10)) - 3, 3);
            } else if (run >= 4) {
                run = Math.min(run, rar29 ? 11 : 7);
                b.put(lengths[i], 5).put(16, 5).put(run - 4, rar29 ? 3 : 2);
            } else {
                b.put(lengths[i], 5);
                run = 1;
            }
            i += run;
        }
        return b;
    }

    @Test
    public void decodesRar29Codes() throws Exception {
        int[] t = new int[404];
        for (int s : new int[] { 'a', 'b', 'c', 'd', 'e', 'f', 256, 257, 258, 260, 261, 263, 271, 280, 298 }) {
            t[s] = 4;
        }
        for (int s : new int[] { 0, 3, 5, 10, 26 }) {
            t[299 + s] = 3; // distance codes
        }
        t[359] = t[359 + 5] = t[359 + 16] = 2; // low distance codes
        t[376] = t[377] = 1; // repeat length codes
        Bits b = tables29(new Bits(), t, false);
        Ref ref = new Ref();
        for (char c : "abcdef".toCharArray()) {
            b.sym(t, 0, c);
            ref.lit(c);
        }
        b.sym(t, 0, 280).put(1, 1).sym(t, 299, 3).sym(t, 0, 'b').sym(t, 0, 'a'); // length 10 + 3 + 1, distance 4
        ref.copy(14, 4).lit('b').lit('a');
        b.sym(t, 0, 271).sym(t, 299, 5).put(0, 1); // length 3, distance 6 + 1
        b.sym(t, 0, 260).sym(t, 376, 1); // the 2nd last distance (4) goes first, length 1 + 2
        b.sym(t, 0, 260).sym(t, 376, 0).sym(t, 0, 258); // the 2nd last (7) again, and that match again
        ref.copy(3, 7).copy(3, 4).copy(2, 7).copy(2, 7);
        b.sym(t, 0, 263).put(2, 2).sym(t, 0, 261).sym(t, 376, 0); // short distance 1 + 2, then the 3rd last (4)
        ref.copy(2, 3).copy(2, 4);
        b.sym(t, 0, 'e').sym(t, 0, 'b');
        b.sym(t, 0, 271).sym(t, 299, 10).sym(t, 359, 5); // distance 32 + 1 + low 5
        b.sym(t, 0, 271).sym(t, 299, 10).sym(t, 359, 16); // 16: the last low distance, 15 more times
        ref.lit('e').lit('b').copy(3, 38).copy(3, 38);
        for (int i = 0; i < 16; i++) { // after the repeats a low distance code again
            b.sym(t, 0, 271).sym(t, 299, 10);
            ref.copy(3, i == 15 ? 33 : 38);
        }
        b.sym(t, 359, 0);
        // new tables as deltas to the old lengths: 'c' goes (4 + 12), 'g' comes
        int[] deltas = new int[404];
        deltas['c'] = 12;
        deltas['g'] = 4;
        tables29(b.sym(t, 0, 256).put(1, 1), deltas, true);
        t['c'] = 0;
        t['g'] = 4;
        b.sym(t, 0, 'g').sym(t, 0, 298).put(31, 5).sym(t, 299, 0);
        ref.lit('g').copy(258, 1);
        for (int i = 0; i < 31; i++) {
            b.sym(t, 0, 258);
            ref.copy(258, 1);
        }
        b.sym(t, 0, 298).put(31, 5).sym(t, 299, 26).put(0, 8).sym(t, 359, 5); // 8192 + 1 + 5: length + 1
        ref.copy(259, 8198);
        b.sym(t, 0, 256).put(0, 2); // end of file, tables kept

        // solid: each file ends at its end code, the next one goes on with the window and the tables
        Unpacker unpacker = new Unpacker(29, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        unpacker.unpack(new ByteArrayInputStream(b.bytes()), out, 1 << 20);
        assertArrayEquals(ref.from(0), out.toByteArray());
        int start = ref.size;
        b = new Bits().sym(t, 0, 258).sym(t, 0, 'a').sym(t, 0, 256).put(0, 2);
        ref.copy(259, 8198).lit('a');
        out.reset();
        unpacker.unpack(new ByteArrayInputStream(b.bytes()), out, 1 << 20);
        assertArrayEquals(ref.from(start), out.toByteArray());
    }

    @Test
    public void decodesRar20CodesAndAudio() throws Exception {
        int[] t = new int[374];
        for (int s : new int[] { 'a', 'b', 256, 257, 258, 259, 261, 269, 270, 297 }) {
            t[s] = 4;
        }
        t[298 + 1] = t[298 + 16] = 1; // distance codes
        t[346 + 1] = 1; // repeat length code
        Bits b = tables20(new Bits(), t, 0);
        Ref ref = new Ref();
        b.sym(t, 0, 'a').sym(t, 0, 'b').sym(t, 0, 270).sym(t, 298, 1); // length 3, distance 2
        b.sym(t, 0, 261).put(3, 2).sym(t, 0, 256); // short distance 1 + 3, then the last match again
        b.sym(t, 0, 259).sym(t, 346, 1).sym(t, 0, 258).sym(t, 346, 1); // the 3rd and 2nd last distances
        ref.lit('a').lit('b').copy(3, 2).copy(2, 4).copy(2, 4).copy(3, 2).copy(3, 4);
        b.sym(t, 0, 297).put(31, 5).sym(t, 298, 1).sym(t, 0, 270).sym(t, 298, 16).put(0, 7);
        b.sym(t, 0, 257).sym(t, 346, 1); // the last distance, 257: length + 1
        ref.copy(258, 2).copy(3, 257).copy(4, 257);
        // audio: bytes predicted from the last ones minus the deltas
        int[] audio = new int[257];
        audio[0xFF] = audio[0xFE] = audio[256] = 2;
        tables20(b.sym(t, 0, 269), audio, 1).sym(audio, 0, 0xFF).sym(audio, 0, 0xFE);
        ref.lit(1).lit(3);
        tables20(b.sym(audio, 0, 256), t, 0).sym(t, 0, 'b');
        ref.lit('b');

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Unpacker(20, false).unpack(new ByteArrayInputStream(b.bytes()), out, ref.size);
        assertArrayEquals(ref.from(0), out.toByteArray());
    }

    @Test
    public void windowWrapsAround() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputWindow window = new OutputWindow(out, false, 4);
        window.write('a');
        window.write('b');
        window.write('c');
        window.flush();
        window.copyMatch(5, 3);
        window.write('d');
        window.close();
        assertEquals("abcabcabd", out.toString());
    }

    @Test
    public void reportsWhatItCannotDecode() throws Exception {
        int[] t = new int[404];
        t[256] = t[257] = 1;
        // a filter (RAR VM code), an old method
        assertFails(29, tables29(new Bits(), t, false).sym(t, 0, 257).bytes(), UnsupportedFormatException.class);
        assertFails(15, new byte[8], UnsupportedFormatException.class);
        // damaged tables: the first length repeats the one before it
        Bits b = new Bits().put(0, 2);
        for (int i = 0; i < 20; i++) {
            b.put(5, 4);
        }
        assertFails(29, b.put(16, 5).bytes(), IOException.class);
    }

    /** A method it has no decoder for, asked twice of one solid stream. */
    @Test
    public void refusesUnknownMethods() throws Exception {
        Unpacker unpacker = new Unpacker(99, true);
        for (int i = 0; i < 2; i++) {
            try {
                unpacker.unpack(new ByteArrayInputStream(new byte[8]), new ByteArrayOutputStream(), 100);
                fail();
            } catch (UnsupportedFormatException e) {
            }
        }
    }

    private static void assertFails(int method, byte[] data, Class type) throws Exception {
        try {
            new Unpacker(method, false).unpack(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 100);
            fail();
        } catch (IOException e) {
            assertEquals(type, e.getClass());
        }
    }
}
