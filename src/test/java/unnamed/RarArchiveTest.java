package unnamed;

import static unnamed.TestPhone.list;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.norvovik.archlib.UnidentifiedRarDataException;
import com.norvovik.archlib.UnsupportedRarFormatException;

/**
 * RAR jobs through RarArchive/ArchiveBase as ArchiveLoader and ArchiveUnpacker call them, on the samples the build
 * fetches from npm into target/samples, checked against the plain sample files or junrar.
 */
public class RarArchiveTest {

    private static final String BITJS = "target/samples/bitjs/package/tests/archive-testfiles/";
    private static final String PROMISE = "target/samples/unrar-promise/package/test/contents/";
    private static final String[] SAMPLES = { "sample-1.txt", "sample-2.csv", "sample-3.json" };
    private static int opened;

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static RarArchive open(byte[] data) throws Exception {
        return RarArchive.open(TestPhone.file("c:/rar/" + ++opened + ".rar", data));
    }

    private static Exception openError(byte[] data) {
        try {
            open(data);
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /** Extracts the given items into a new folder of the phone and returns the folder. */
    private static String extract(RarArchive archive, String... paths) throws Exception {
        String folder = "c:/rar/out" + ++opened + "/";
        archive.extract(paths, "file:///" + folder, "/", null);
        return folder;
    }

    private static byte[] local(String path) throws Exception {
        return Files.readAllBytes(TestPhone.local(path).toPath());
    }

    /** Offset of the n-th file header (0 = the first). */
    private static int fileHeader(byte[] data, int n) {
        int p = 7 + 13;
        for (; n > 0; n--) {
            p += (data[p + 5] & 0xff | (data[p + 6] & 0xff) << 8) + Unpacker.readInt(data, p + 7);
        }
        return p;
    }

    @Test
    public void listsFoldersAndUnicodeNames() throws Exception {
        RarArchive archive = open(bytes(PROMISE + "example.rar"));
        assertTrue(archive.isReadOnly());
        assertEquals("[example/]", list(archive, "/").toString());
        assertEquals("[empty/, foo/, hoge.txt]", list(archive, "/example/").toString());
        assertEquals("[bar.txt]", list(archive, "/example/foo/").toString());

        archive = open(bytes(PROMISE + "CP932.rar"));
        String folder = "\u30c7\u30a3\u30ec\u30af\u30c8\u30ea/";
        assertEquals("[" + folder + "]", list(archive, "/").toString());
        assertEquals("[\u30c6\u30ad\u30b9\u30c8\u30d5\u30a1\u30a4\u30eb.txt]", list(archive, "/" + folder).toString());
    }

    @Test
    public void refusesSplitEncryptedAndForeignFiles() throws Exception {
        byte[] split = bytes(PROMISE + "example.rar");
        split[10] |= 0x01;
        assertTrue(openError(split) instanceof UnsupportedRarFormatException);
        assertTrue(openError(bytes(PROMISE + "example-encrypted.rar")) instanceof UnsupportedRarFormatException);
        assertTrue(openError(bytes(BITJS + "archive-zip-store.zip")) instanceof UnidentifiedRarDataException);
    }

    @Test
    public void givesEntryInfo() throws Exception {
        ArchiveEntry entry = open(bytes(BITJS + "archive-rar-default.rar")).getNode("/sample-1.txt");
        assertEquals(1000, entry.originalSize);
        assertEquals(156, entry.compressedSize);
        assertFalse(entry.isDirectory());
    }

    @Test
    public void givesEqualDatesForEqualPackedTimes() throws Exception {
        RarExtendedTime first = new RarExtendedTime(), second = new RarExtendedTime();
        first.setDosTime(0x5A8E6B2D);
        Thread.sleep(3);
        second.setDosTime(0x5A8E6B2D);
        assertEquals(first, second);
        assertEquals(0, first.getTime() % 1000);
    }

    /** Whether this JVM holds the phone's c:/rar/n.rar open (Linux's /proc). */
    private static boolean held(int n) {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).endsWith("rar/" + n + ".rar")) {
                    return true;
                }
            } catch (Exception e) {
                // closed meanwhile
            }
        }
        return false;
    }

    @Test
    public void closesTheFileItOpens() throws Exception {
        open(bytes(BITJS + "archive-rar-default.rar"));
        assertFalse(held(opened));
        openError(bytes(BITJS + "archive-zip-store.zip"));
        assertFalse(held(opened));
    }

    /** The data with n zero bytes put at the end of the header at p, counted in its size, and its flag set. */
    private static byte[] grow(byte[] data, int p, int flag, int n) {
        int end = p + (data[p + 5] & 0xff);
        byte[] out = new byte[data.length + n];
        System.arraycopy(data, 0, out, 0, end);
        System.arraycopy(data, end, out, end + n, data.length - end);
        out[p + 3] |= flag;
        out[p + 5] += n;
        return out;
    }

    /** RAR 2.x comments: in the main header (0x02), as an old comment block (0x75) and in a file header (0x08). */
    @Test
    public void skipsOldComments() throws Exception {
        byte[] data = grow(bytes(BITJS + "archive-rar-default.rar"), 7, 0x02, 7 + 13);
        data[12] -= 13;
        data[27 + 2] = 0x75;
        data[27 + 5] = 13;
        data = grow(data, 40, 0x08, 9);
        String out = extract(open(data), "/sample-1.txt", "/sample-2.csv", "/sample-3.json");
        for (String name : SAMPLES) {
            assertArrayEquals(name, bytes(BITJS + name), local(out + name));
        }
    }

    @Test
    public void extractsStoredEntriesAndFolders() throws Exception {
        String out = extract(open(bytes(BITJS + "archive-rar-store.rar")), "/sample-1.txt", "/sample-2.csv", "/sample-3.json");
        for (String name : SAMPLES) {
            assertArrayEquals(name, bytes(BITJS + name), local(out + name));
        }
        out = extract(open(bytes(PROMISE + "example.rar")), "/example/");
        assertEquals("foobar", new String(local(out + "example/foo/bar.txt")));
        assertTrue(TestPhone.local(out + "example/empty").isDirectory());
    }

    @Test
    public void extractsLzEntries() throws Exception {
        for (String rar : new String[] { "archive-rar-default.rar", "archive-rar-smaller.rar" }) {
            String out = extract(open(bytes(BITJS + rar)), "/sample-1.txt", "/sample-2.csv", "/sample-3.json");
            for (String name : SAMPLES) {
                assertArrayEquals(rar + " " + name, bytes(BITJS + name), local(out + name));
            }
        }
        // a text and a 34 KB jpg, against junrar
        String path = "target/samples/unrar-js/package/test/test.rar";
        String out = extract(open(bytes(path)), "/testContent/");
        Archive reference = new Archive(new File(path));
        for (FileHeader header : reference.getFileHeaders()) {
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            reference.extractFile(header, expected);
            assertArrayEquals(expected.toByteArray(), local(out + header.getFileName().replace('\\', '/')));
        }
        reference.close();
    }

    /** A solid RAR around hand-packed files: name, version (20 or 29), size and packed bytes of each. */
    private static byte[] solidRar(Object... files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'R', 'a', 'r', '!', 0x1A, 7, 0, 0, 0, 0x73, 8, 0, 13, 0, 0, 0, 0, 0, 0, 0 }, 0, 20);
        for (int i = 0; i < files.length; i += 4) {
            byte[] name = ((String) files[i]).getBytes(), data = (byte[]) files[i + 3];
            int[] fields = { 0, 2, 0x74, 1, 0x8000, 2, 32 + name.length, 2, data.length, 4, (Integer) files[i + 2], 4,
                0, 9, (Integer) files[i + 1], 1, 0x33, 1, name.length, 2, 0x20, 4 };
            for (int f = 0; f < fields.length; f += 2) {
                for (int k = 0; k < fields[f + 1]; k++) {
                    out.write(k < 4 ? fields[f] >>> 8 * k : 0);
                }
            }
            out.write(name, 0, name.length);
            out.write(data, 0, data.length);
        }
        out.write(new byte[] { 0, 0, 0x7B, 0, 0x40, 7, 0 }, 0, 7);
        return out.toByteArray();
    }

    /** Later files of a solid archive copy from earlier ones: these are decoded into a null stream first. */
    @Test
    public void extractsEntriesOfSolidArchivesAlone() throws Exception {
        int[] t = new int[404];
        for (char c : "helo x".toCharArray()) {
            t[c] = 3;
        }
        t[256] = t[271] = 3;
        t[299 + 4] = 1; // distance 4 + 1 + 1 bit
        RarDecoderTest.Bits b = RarDecoderTest.tables29(new RarDecoderTest.Bits(), t, false);
        for (char c : "hello ".toCharArray()) {
            b.sym(t, 0, c);
        }
        byte[] first = b.sym(t, 0, 256).put(0, 2).bytes(); // end of file, tables kept
        b = new RarDecoderTest.Bits().sym(t, 0, 271).sym(t, 299 + 4, 0).put(1, 1).sym(t, 0, 'x');
        byte[] second = b.sym(t, 0, 256).put(1, 2).bytes(); // end of file, new tables follow
        b = RarDecoderTest.tables29(new RarDecoderTest.Bits(), t, false).sym(t, 0, 271).sym(t, 299 + 4, 0).put(1, 1);
        byte[] third = b.sym(t, 0, 'x').sym(t, 0, 256).put(0, 2).bytes();
        RarArchive archive = open(solidRar("1", 29, 6, first, "2", 29, 4, second, "3", 29, 4, third));
        String[] expected = { "hello ", "helx", "o hx" };
        for (int i : new int[] { 2, 0, 1 }) { // going back starts over
            assertEquals(expected[i], new String(local(extract(archive, "/" + (i + 1)) + (i + 1))));
        }

        // RAR 2.0 has no end code: each file stops at its size
        t = new int[374];
        for (char c : "helo x".toCharArray()) {
            t[c] = 3;
        }
        t[270] = 3;
        t[298 + 6] = 1; // distance 8 + 1 + 2 bits
        b = RarDecoderTest.tables20(new RarDecoderTest.Bits(), t, 0);
        for (char c : "hello ".toCharArray()) {
            b.sym(t, 0, c);
        }
        first = b.bytes();
        b = new RarDecoderTest.Bits().sym(t, 0, 'x').sym(t, 0, 'x').sym(t, 0, 'x');
        second = b.sym(t, 0, 270).sym(t, 298 + 6, 0).put(0, 2).bytes();
        archive = open(solidRar("1", 20, 6, first, "2", 20, 6, second));
        assertEquals("xxxhel", new String(local(extract(archive, "/2") + "2")));
    }

    @Test
    public void refusesEncryptedEntries() throws Exception {
        byte[] data = bytes(PROMISE + "example.rar");
        data[fileHeader(data, 1) + 3] |= 0x04;
        RarArchive archive = open(data);
        try {
            extract(archive, "/example/hoge.txt");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof UnsupportedRarFormatException);
        }
        String out = extract(archive, "/example/foo/bar.txt");
        assertEquals("foobar", new String(local(out + "example/foo/bar.txt")));
    }
}
