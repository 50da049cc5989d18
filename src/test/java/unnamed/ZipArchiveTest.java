package unnamed;

import static unnamed.TestPhone.list;
import static unnamed.TestPhone.set;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

import com.norvovik.archlib.UnidentifiedZipDataException;
import com.norvovik.archlib.UnsupportedZipFormatException;

/**
 * ZIP jobs through ZipArchive/ArchiveBase as PowerGrasp, ArchiveLoader and the threads call them, on phone files,
 * checked against java.util.zip.
 */
public class ZipArchiveTest {

    private static final byte[] RANDOM = new byte[3000];
    private static final byte[] TEXT;

    static {
        Random random = new Random(1);
        random.nextBytes(RANDOM);
        String[] words = { "archive ", "entry ", "folder ", "zip\n", "deflated " };
        StringBuilder text = new StringBuilder();
        while (text.length() < 20000) {
            text.append(words[random.nextInt(words.length)]);
        }
        TEXT = text.toString().getBytes();
    }

    @After
    public void restoreSettings() {
        ZipArchive.requireCentralDirectory = false;
        ZipArchive.compressionLevel = 9;
        ZipArchive.fastCompression = false;
    }

    /** A ZIP as java.util.zip writes it: deflated entries with data descriptors, a folder entry, a stored entry. */
    private static byte[] sample() throws IOException {
        return zip(new Object[] { "a.txt", TEXT, "dir/", new byte[0], "dir/r.bin", RANDOM, "dir/sub/b.txt", TEXT },
                ZipEntry.DEFLATED);
    }

    private static byte[] zip(Object[] entries, int method) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = (byte[]) entries[i + 1];
            ZipEntry entry = new ZipEntry((String) entries[i]);
            entry.setMethod(data == RANDOM ? ZipEntry.STORED : method);
            if (entry.getMethod() == ZipEntry.STORED) {
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                entry.setSize(data.length);
            }
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] local(String path) throws IOException {
        return read(new FileInputStream(TestPhone.local(path)));
    }

    /** Entry names and contents as java.util.zip reads them. */
    private static Map<String, String> unzip(String path) throws IOException {
        Map<String, String> result = new TreeMap<String, String>();
        ZipFile zip = new ZipFile(TestPhone.local(path));
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            result.put(entry.getName(), new String(read(zip.getInputStream(entry)), "ISO-8859-1"));
        }
        zip.close();
        return result;
    }

    private static String text(byte[] data) throws IOException {
        return new String(data, "ISO-8859-1");
    }

    @Test
    public void opensListsAndDescribesEntries() throws Exception {
        String url = TestPhone.file("c:/open/a.zip", sample());
        ZipEntry expected = new ZipFile(TestPhone.local("c:/open/a.zip")).getEntry("dir/sub/b.txt");
        // found from the end / found by inflating each entry up to its data descriptor
        for (int require = 0; require < 2; require++) {
            ZipArchive.requireCentralDirectory = require == 1;
            ZipArchive archive = ZipArchive.open(url);
            assertEquals(set("a.txt", "dir/"), list(archive, "/"));
            assertEquals(set("r.bin", "sub/"), list(archive, "/dir/"));
            assertEquals(set("b.txt"), list(archive, "/dir/sub/"));
            assertEquals(5, archive.countEntries());

            ArchiveEntry entry = archive.getNode("/dir/sub/b.txt");
            assertFalse(entry.isDirectory());
            assertTrue(archive.getNode("/dir/sub/").isDirectory());
            assertEquals(TEXT.length, entry.originalSize);
            assertEquals(expected.getCompressedSize(), entry.compressedSize);
        }
    }

    @Test
    public void extractsEntriesByteIdentical() throws Exception {
        ZipArchive archive = ZipArchive.open(TestPhone.file("c:/ex/a.zip", sample()));
        final Vector messages = new Vector();
        ProgressListener listener = new ProgressListener() {
            public void onEntry(String message, int code) {
                messages.addElement(message);
            }

            public void onProgress(long processedBytes, long totalBytes) {
            }
        };
        archive.extract(new String[] { "/dir/", "/a.txt" }, "file:///c:/ex/out/", "/", listener);
        assertArrayEquals(TEXT, local("c:/ex/out/a.txt"));
        assertArrayEquals(RANDOM, local("c:/ex/out/dir/r.bin"));
        assertArrayEquals(TEXT, local("c:/ex/out/dir/sub/b.txt"));
        assertEquals(5, messages.size());

        // paths relative to the folder the archive screen shows
        archive.extract(new String[] { "/dir/sub/" }, "file:///c:/ex/out2/", "/dir/", null);
        assertArrayEquals(TEXT, local("c:/ex/out2/sub/b.txt"));
    }

    @Test
    public void createsZipFromPhoneFiles() throws Exception {
        String source = TestPhone.file("c:/new/src/t.txt", TEXT);
        TestPhone.file("c:/new/src/d/r.bin", RANDOM);
        long[] sizes = new long[3];
        for (int i = 0; i < 3; i++) {
            ZipArchive.compressionLevel = i == 2 ? 0 : 9;
            ZipArchive.fastCompression = i == 1;
            ZipArchive archive = new ZipArchive();
            archive.addEntry(new ZipFileEntry("d/"), "file:///c:/new/src/d/");
            archive.addEntry(new ZipFileEntry("d/r.bin"), "file:///c:/new/src/d/r.bin");
            archive.addEntry(new ZipFileEntry("t.txt"), source);
            archive.createFolder("/d/", "empty");
            archive.setOutputPath("file:///c:/new/out" + i + ".zip");
            archive.finishWriting();

            Map<String, String> read = unzip("c:/new/out" + i + ".zip");
            assertEquals(set("d/", "d/empty/", "d/r.bin", "t.txt"), read.keySet());
            assertEquals(text(RANDOM), read.get("d/r.bin"));
            assertEquals(text(TEXT), read.get("t.txt"));
            sizes[i] = new ZipFile(TestPhone.local("c:/new/out" + i + ".zip")).getEntry("t.txt").getCompressedSize();
            if (i == 0) { // once saved, the new entries can be extracted
                archive.extract(new String[] { "/d/", "/t.txt" }, "file:///c:/new/x/", "/", null);
                assertArrayEquals(RANDOM, local("c:/new/x/d/r.bin"));
                assertArrayEquals(TEXT, local("c:/new/x/t.txt"));
            }
        }
        // dynamic codes beat fixed ones, level 0 stores
        assertTrue(sizes[0] < sizes[1]);
        assertTrue(sizes[2] > TEXT.length);
    }

    @Test
    public void editsAndSavesInPlace() throws Exception {
        TestPhone.startMidlet(); // renaming checks the name through FileNameBox, an lcdui screen
        String url = TestPhone.file("c:/edit/a.zip", sample());
        String added = TestPhone.file("c:/edit/new.txt", "new".getBytes());
        ZipArchive archive = ZipArchive.open(url);
        archive.addEntry(new ZipFileEntry("dir/new.txt"), added);
        assertTrue(archive.isAdded("/dir/new.txt"));
        archive.createFolder("/", "empty");
        // a renamed new folder keeps its new file
        archive.addEntry(new ZipFileEntry("empty/x.txt"), added);
        archive.renameEntry("/empty/", "box");
        archive.renameEntry("/a.txt", "renamed.txt");
        archive.delete("/dir/sub/");
        // cut entries are hidden until pasted or cancelled
        archive.hideEntries("/dir/", new String[] { "r.bin" });
        assertEquals(set("new.txt"), list(archive, "/dir/"));
        archive.showEntries("/dir/", new String[] { "r.bin" });
        archive.moveEntries("/dir/", "/box/", new String[] { "r.bin" });
        archive.finishWriting();

        Map<String, String> read = unzip("c:/edit/a.zip");
        assertEquals(set("dir/", "dir/new.txt", "box/", "box/r.bin", "box/x.txt", "renamed.txt"), read.keySet());
        assertEquals(text(TEXT), read.get("renamed.txt"));
        assertEquals(text(RANDOM), read.get("box/r.bin"));
        assertEquals("new", read.get("box/x.txt"));
        assertEquals("new", read.get("dir/new.txt"));
        assertFalse(TestPhone.local("c:/edit/a.zip.tmp").exists());

        // the saved archive is the one edited next: entries now sit at their new offsets
        assertFalse(archive.isAdded("/dir/new.txt"));
        archive.moveEntries("/box/", "/", new String[] { "r.bin" });
        archive.finishWriting();
        assertEquals(text(RANDOM), unzip("c:/edit/a.zip").get("r.bin"));
        archive.extract(new String[] { "/dir/new.txt", "/renamed.txt" }, "file:///c:/edit/out/", "/", null);
        assertEquals("new", text(local("c:/edit/out/dir/new.txt")));
        assertArrayEquals(TEXT, local("c:/edit/out/renamed.txt"));
    }

    @Test
    public void indexFollowsRenamesAndDeletesOfMixedCaseNames() throws Exception {
        TestPhone.startMidlet();
        ZipArchive archive = ZipArchive.open(TestPhone.file("c:/index/a.zip", sample()));
        String added = TestPhone.file("c:/index/new.txt", "new".getBytes());
        archive.addEntry(new ZipFileEntry("New.txt"), added);
        archive.renameEntry("/New.txt", "Other.txt");
        assertNull(archive.getEntryInfo("/New.txt"));
        archive.addEntry(new ZipFileEntry("Gone.txt"), added);
        archive.delete("/Gone.txt");
        assertNull(archive.getEntryInfo("/Gone.txt"));
        archive.renameEntry("/a.txt", "B.txt");
        archive.renameEntry("/B.txt", "C.txt");
        assertNull(archive.getEntryInfo("/B.txt"));
        assertEquals("a.txt", ((RenamedEntryInfo) archive.getEntryInfo("/C.txt")).originalPath);
    }

    @Test
    public void keepsUtf8NamesOnSave() throws Exception {
        TestPhone.startMidlet();
        String name = "caf\u00e9-\u65e5\u672c.txt";
        String url = TestPhone.file("c:/utf/a.zip", zip(new Object[] { name, TEXT, "b.txt", TEXT }, ZipEntry.DEFLATED));
        ZipArchive archive = ZipArchive.open(url);
        archive.renameEntry("/b.txt", "c.txt");
        archive.finishWriting();
        assertEquals(set(name, "c.txt"), unzip("c:/utf/a.zip").keySet());
        assertEquals(set(name, "c.txt"), list(ZipArchive.open(url), "/"));
    }

    @Test
    public void rejectsFilesThatAreNotWholeZips() throws Exception {
        byte[] zip = zip(new Object[] { "a.txt", TEXT, "r.bin", RANDOM }, ZipEntry.STORED);
        int centralDirectory = new String(zip, "ISO-8859-1").indexOf("PK\1\2");
        String[] urls = { TestPhone.file("c:/bad/text.zip", "just some text, not a ZIP".getBytes()),
            TestPhone.file("c:/bad/cut.zip", Arrays.copyOf(zip, centralDirectory)) };
        for (int require = 0; require < 2; require++) {
            ZipArchive.requireCentralDirectory = require == 1;
            for (int i = 0; i < urls.length; i++) {
                try {
                    ZipArchive.open(urls[i]);
                    fail(urls[i]);
                } catch (Exception e) {
                    assertTrue(e.toString(), e instanceof UnidentifiedZipDataException);
                }
            }
        }
    }

    @Test
    public void refusesUnsupportedMethodAndPathsOutsideFolder() throws Exception {
        byte[] zip = zip(new Object[] { "r.bin", RANDOM }, ZipEntry.STORED);
        zip[8] = 12; // bzip2 in the local header
        ZipArchive archive = ZipArchive.open(TestPhone.file("c:/bad/method.zip", zip));
        try {
            archive.writeEntry("/r.bin", new ByteArrayOutputStream());
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof UnsupportedZipFormatException);
        }

        archive = ZipArchive.open(TestPhone.file("c:/bad/evil.zip",
                zip(new Object[] { "../evil.txt", TEXT }, ZipEntry.DEFLATED)));
        try {
            archive.extract(new String[] { "/../evil.txt" }, "file:///c:/bad/", "/", null);
            fail();
        } catch (IOException e) {
            assertFalse(TestPhone.local("c:/evil.txt").exists());
        }
    }
}
