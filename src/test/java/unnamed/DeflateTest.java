package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

import com.norvovik.deflib.DeflateStreamException;
import com.norvovik.deflib.HuffmanCodeException;

/**
 * The project's own deflate (GzipWriter) and inflate (GzipUtil) against java.util.zip.
 */
public class DeflateTest {

    private static final byte[] TRAILER = { 11, 22, 33, 44 };

    private static byte[] text(int size) {
        Random random = new Random(size);
        String[] words = { "deflate ", "inflate ", "window ", "huffman ", "code ", "length ", "\n" };
        StringBuffer buffer = new StringBuffer();
        while (buffer.length() < size) {
            buffer.append(words[random.nextInt(words.length)]);
        }
        return buffer.toString().substring(0, size).getBytes();
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static byte[] javaDeflate(byte[] data, int level) {
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        byte[] buffer = new byte[data.length + 1024];
        int size = deflater.deflate(buffer);
        assertTrue(deflater.finished());
        return Arrays.copyOf(buffer, size);
    }

    private static byte[] javaInflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            assertFalse("truncated deflate stream", n == 0 && !inflater.finished() && inflater.needsInput());
            out.write(buffer, 0, n);
        }
        assertEquals("bytes after the end of the stream", 0, inflater.getRemaining());
        return out.toByteArray();
    }

    /** Inflates through GzipUtil as ZipArchive does; checks the CRC and that the stream stops right after the data. */
    private static byte[] inflate(byte[] deflated) throws IOException {
        byte[] input = new byte[deflated.length + TRAILER.length];
        System.arraycopy(deflated, 0, input, 0, deflated.length);
        System.arraycopy(TRAILER, 0, input, deflated.length, TRAILER.length);
        BufferedStream stream = new BufferedStream(new ByteArrayInputStream(input), 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long crc = GzipUtil.inflate(stream, out);
        for (int i = 0; i < TRAILER.length; i++) {
            assertEquals("byte after the deflate data", TRAILER[i], stream.read());
        }
        assertEquals(crc(out.toByteArray()), crc);
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] data, boolean fast, int level) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long crc = GzipWriter.deflate(new ByteArrayInputStream(data), out, fast ? 1 : 2, level, null);
        assertEquals(crc(data), crc);
        assertEquals(data.length, GzipWriter.totalIn());
        return out.toByteArray();
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws IOException {
        byte[][] inputs = { new byte[0], "abcabcabcabc, fixed codes".getBytes(), text(100000), random(70000) };
        for (int i = 0; i < inputs.length; i++) {
            for (int level = 0; level <= 9; level += 3) {
                byte[] deflated = javaDeflate(inputs[i], level);
                assertArrayEquals("input " + i + " level " + level, inputs[i], inflate(deflated));
            }
        }
        // the short text at level 6 is a fixed block, the long one dynamic
        assertEquals(1, javaDeflate(inputs[1], 6)[0] >> 1 & 3);
        assertEquals(2, javaDeflate(inputs[2], 6)[0] >> 1 & 3);
    }

    @Test
    public void deflateOutputIsRestoredByJavaInflater() throws Exception {
        byte[] repeats = new byte[5000];
        System.arraycopy(text(600), 0, repeats, 4000, 600);
        byte[][] inputs = { new byte[0], repeats, text(150000), random(70000) };
        for (int i = 0; i < inputs.length; i++) {
            for (int level = 0; level <= 9; level += 3) {
                for (int fast = 0; fast < 2; fast++) {
                    byte[] deflated = deflate(inputs[i], fast == 1, level);
                    String name = "input " + i + " level " + level + " fast " + fast;
                    assertArrayEquals(name, inputs[i], javaInflate(deflated));
                    assertArrayEquals(name, inputs[i], inflate(deflated));
                }
            }
        }
    }

    /** A stream that hands out at most 1000 bytes a read, as a pipe may. */
    private static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
    }

    @Test
    public void shortReadsKeepStoredDataWhole() throws Exception {
        byte[] data = random(100000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GzipWriter.deflate(trickle(data), out, 2, 0, null);
        assertArrayEquals(data, javaInflate(out.toByteArray()));
        byte[] stored = javaDeflate(data, 0);
        out.reset();
        GzipUtil.inflate(trickle(stored), out);
        assertArrayEquals(data, out.toByteArray());

        CountingInputStream counting = new CountingInputStream(trickle(data));
        assertEquals(1000, counting.read(new byte[5000], 0, 5000));
        assertEquals(1000, counting.getPosition());
    }

    /** A skip past the end moves the position only by what the source skipped. */
    @Test
    public void skipNearTheEndCountsOnlyWhatWasSkipped() throws Exception {
        CountingInputStream counting = new CountingInputStream(trickle(random(100000)));
        counting.read(new byte[1000]);
        assertEquals(99000, counting.skip(200000));
        assertEquals(100000, counting.getPosition());
    }

    @Test
    public void levelAndFastModeChangeTheOutput() throws Exception {
        byte[] data = text(100000);
        int stored = deflate(data, false, 0).length;
        int fastest = deflate(data, false, 1).length;
        int best = deflate(data, false, 9).length;
        int fixed = deflate(data, true, 9).length;
        assertTrue(stored > data.length);
        assertTrue(best < fastest && fastest < stored);
        assertTrue(best < fixed && fixed < stored);
    }

    private long bitBuffer;
    private int bitCount;
    private ByteArrayOutputStream bits = new ByteArrayOutputStream();

    private void bits(int value, int count) {
        bitBuffer |= (long) value << bitCount;
        for (bitCount += count; bitCount >= 8; bitCount -= 8, bitBuffer >>>= 8) {
            bits.write((int) bitBuffer);
        }
    }

    /** A Huffman code, most significant bit first. */
    private void code(int code, int length) {
        while (length-- > 0) {
            bits(code >> length & 1, 1);
        }
    }

    private byte[] bytes() {
        bits(0, 7);
        return bits.toByteArray();
    }

    @Test
    public void repeatAfterZeroRunRepeatsZeros() throws Exception {
        // dynamic block, 257 literal/length codes, 1 distance code, 18 code length codes
        bits(1, 1); bits(2, 2); bits(0, 5); bits(0, 5); bits(14, 4);
        int[] codeLengthLengths = new int[19];
        codeLengthLengths[16] = codeLengthLengths[17] = codeLengthLengths[18] = 2;
        codeLengthLengths[1] = codeLengthLengths[2] = 3;
        for (int i = 0; i < 18; i++) {
            bits(codeLengthLengths[GzipUtil.CODE_LENGTH_ORDER[i]], 3);
        }
        // 16 = 00, 17 = 01, 18 = 10, 1 = 110, 2 = 111
        code(1, 2); bits(7, 3); code(0, 2); bits(3, 2); code(2, 2); bits(70, 7); // 10 + 6 + 81 zeros
        code(7, 3); code(7, 3);                                                 // 'a', 'b': 2 bits
        code(2, 2); bits(127, 7); code(0, 2); bits(3, 2); code(2, 2); bits(2, 7); // 138 + 6 + 13 zeros
        code(6, 3); code(6, 3);                                                 // end of block, distance 0: 1 bit
        code(2, 2); code(3, 2); code(0, 1);                                     // "ab", end of block
        byte[] deflated = bytes();
        assertEquals("ab", new String(javaInflate(deflated)));
        assertEquals("ab", new String(inflate(deflated)));
    }

    @Test
    public void corruptStreamsAreRejected() throws Exception {
        try {
            inflate(new byte[] { 7, 0 });
            fail("block type 3");
        } catch (DeflateStreamException expected) {
        }
        try {
            inflate(new byte[] { 1, 5, 0, (byte) 0xFB, (byte) 0xFF, 1, 2, 3, 4, 5 });
            fail("length complement");
        } catch (DeflateStreamException expected) {
        }
        // dynamic block whose code length code has only the code 0 for length 0: the bit 1 has no symbol
        bits(1, 1); bits(2, 2); bits(0, 5); bits(0, 5); bits(0, 4);
        bits(0, 3); bits(0, 3); bits(0, 3); bits(1, 3);
        code(1, 1);
        try {
            inflate(bytes());
            fail("unknown code");
        } catch (HuffmanCodeException expected) {
        }
    }
}
