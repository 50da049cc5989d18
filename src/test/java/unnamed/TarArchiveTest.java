package unnamed;

import static unnamed.TestPhone.list;
import static unnamed.TestPhone.set;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.junit.Test;

import com.norvovik.archlib.TarException;
import com.norvovik.deflib.GZipDataException;
import com.norvovik.powergrasp.PowerGrasp;

/**
 * tar and tar.gz jobs through TarArchive/ArchiveBase as PowerGrasp, ArchiveLoader and the threads call them, on phone
 * files, checked against commons-compress and the JDK's GZIP streams.
 */
public class TarArchiveTest {

    private static final byte[] DATA = new byte[70000];
    private static final String LONG_DIR = "dir/" + new String(new char[30]).replace("\0", "long") + "/";
    private static final String LONG = LONG_DIR + new String(new char[90]).replace("\0", "x") + ".txt";

    static {
        new Random(5).nextBytes(DATA);
    }

    /** A tar as GNU tar writes it: a folder, a GNU long name, an empty file and a symbolic link (not listed). */
    private static byte[] sample() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes);
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
        Object[] entries = { "dir/", null, "dir/r.bin", DATA, LONG, "hi".getBytes(), "empty.txt", new byte[0] };
        for (int i = 0; i < entries.length; i += 2) {
            TarArchiveEntry entry = new TarArchiveEntry((String) entries[i]);
            byte[] data = (byte[]) entries[i + 1];
            entry.setSize(data == null ? 0 : data.length);
            tar.putArchiveEntry(entry);
            tar.write(data == null ? new byte[0] : data);
            tar.closeArchiveEntry();
        }
        TarArchiveEntry link = new TarArchiveEntry("link", TarConstants.LF_SYMLINK);
        link.setLinkName("dir/r.bin");
        tar.putArchiveEntry(link);
        tar.closeArchiveEntry();
        tar.close();
        return bytes.toByteArray();
    }

    /** A ustar header block made by hand (POSIX magic, name prefix), with its checksum. */
    private static byte[] header(String name, String prefix, char type, int size) {
        byte[] header = new byte[512];
        System.arraycopy(name.getBytes(), 0, header, 0, name.length());
        System.arraycopy(String.format("%011o", size).getBytes(), 0, header, 124, 11);
        header[156] = (byte) type;
        System.arraycopy("ustar\u000000".getBytes(), 0, header, 257, 8);
        System.arraycopy(prefix.getBytes(), 0, header, 345, prefix.length());
        int sum = 8 * ' ';
        for (int i = 0; i < 512; i++) {
            sum += header[i] & 0xff;
        }
        System.arraycopy(String.format("%06o\u0000 ", sum).getBytes(), 0, header, 148, 8);
        return header;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(TestPhone.local(path).toPath());
    }

    /** The entries of a tar on the phone as commons-compress reads them: name to entry, with the data's CRC as mode. */
    private static TreeMap<String, TarArchiveEntry> untar(String path) throws IOException {
        TreeMap<String, TarArchiveEntry> result = new TreeMap<String, TarArchiveEntry>();
        TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(TestPhone.local(path)));
        for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null;) {
            byte[] data = new byte[(int) entry.getSize()];
            for (int n = 0; n < data.length; n += tar.read(data, n, data.length - n)) {
            }
            entry.setMode(crc(data));
            result.put(entry.getName(), entry);
        }
        tar.close();
        return result;
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    @Test
    public void opensListsAndExtracts() throws Exception {
        TarArchive archive = TarArchive.open(TestPhone.file("c:/tar/a.tar", sample()));
        assertEquals(set("dir/", "empty.txt"), list(archive, "/"));
        assertEquals(set("r.bin", LONG_DIR.substring(4)), list(archive, "/dir/"));
        assertEquals(DATA.length, archive.getNode("/dir/r.bin").originalSize);

        archive.extract(new String[] { "/dir/", "/empty.txt" }, "file:///c:/tar/out/", null, null);
        assertArrayEquals(DATA, read("c:/tar/out/dir/r.bin"));
        assertArrayEquals("hi".getBytes(), read("c:/tar/out/" + LONG));
        assertEquals(0, read("c:/tar/out/empty.txt").length);
        archive.close();
    }

    @Test
    public void createsTarThatToolsRead() throws Exception {
        TestPhone.file("c:/tarnew/src/d/r.bin", DATA);
        TestPhone.file("c:/tarnew/src/" + LONG, "hi".getBytes());
        TarArchive archive = new TarArchive();
        String[] names = { "d/", "d/r.bin", "dir/", LONG_DIR, LONG };
        for (int i = 0; i < names.length; i++) {
            archive.addEntry(new TarFileEntry(names[i], "K750"), "file:///c:/tarnew/src/" + names[i]);
        }
        archive.setOutputPath("file:///c:/tarnew/a.tar");
        archive.finishWriting();

        TreeMap<String, TarArchiveEntry> tar = untar("c:/tarnew/a.tar");
        assertEquals(set(names), tar.keySet());
        assertEquals(crc(DATA), tar.get("d/r.bin").getMode());
        assertEquals(crc("hi".getBytes()), tar.get(LONG).getMode());
        assertEquals(TarConstants.LF_DIR, tar.get(LONG_DIR).getLinkFlag());
        assertEquals("K750", tar.get("d/r.bin").getUserName());
        // The archive ends with two zero blocks
        byte[] bytes = read("c:/tarnew/a.tar");
        assertEquals(0, bytes.length % 512);
        assertArrayEquals(new byte[1024], Arrays.copyOfRange(bytes, bytes.length - 1024, bytes.length));
    }

    @Test
    public void editsAndSavesInPlace() throws Exception {
        TestPhone.startMidlet(); // renaming checks the name through FileNameBox, an lcdui screen
        TarArchive archive = TarArchive.open(TestPhone.file("c:/taredit/a.tar", sample()));
        archive.addEntry(new TarFileEntry("dir/new.txt", "K750"), TestPhone.file("c:/taredit/new.txt", "new".getBytes()));
        archive.createFolder("/", "folder");
        archive.renameEntry("/dir/r.bin", "moved.bin");
        archive.moveEntries("/dir/", "/folder/", new String[] { "moved.bin" });
        archive.delete("/empty.txt");
        archive.finishWriting();

        TreeMap<String, TarArchiveEntry> tar = untar("c:/taredit/a.tar");
        assertEquals(set("dir/", "dir/new.txt", LONG_DIR, LONG, "folder/", "folder/moved.bin"), tar.keySet());
        assertEquals(crc(DATA), tar.get("folder/moved.bin").getMode());
        assertEquals(crc("new".getBytes()), tar.get("dir/new.txt").getMode());
        assertFalse(TestPhone.local("c:/taredit/a.tar.tmp").exists());
        // The saved archive is read from its new offsets
        archive.extract(new String[] { "/folder/moved.bin", "/" + LONG }, "file:///c:/taredit/out/", null, null);
        assertArrayEquals(DATA, read("c:/taredit/out/folder/moved.bin"));
        assertArrayEquals("hi".getBytes(), read("c:/taredit/out/" + LONG));
        archive.close();
    }

    /** ArchiveLoader: a .tar.gz is gunzipped into a temp tar that opens as tar; the temp files go at the end. */
    @Test
    public void opensTarGzThroughTempTar() throws Exception {
        TestPhone.startMidlet(); // PowerGrasp's class makes lcdui commands
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(sample());
        out.close();
        FileConnection source = (FileConnection) Connector.open(TestPhone.file("c:/targz/a.tar.gz", gz.toByteArray()));
        TempFileManager temp = new TempFileManager("/c:/targz/tmp/");
        FileConnection tar = temp.createFile("a.tar");
        PowerGrasp.gunzipFile(source, tar);
        String url = tar.getURL();
        source.close();
        tar.close();

        TarArchive archive = TarArchive.open(url);
        assertEquals(set("dir/", "empty.txt"), list(archive, "/"));
        archive.close();
        temp.deleteAll();
        assertFalse(TestPhone.local("c:/targz/tmp/a.tar").exists());
    }

    @Test
    public void readsHeaderRules() throws Exception {
        // A POSIX name prefix, a folder by type without a slash; a zero block ends the archive before the garbage
        byte[] tar = concat(header("f.txt", "pre/fix", '0', 3), "abc".getBytes(), new byte[509],
                header("d", "", '5', 0), new byte[512], header("g.txt", "", '0', 0), new byte[512]);
        TarArchive archive = TarArchive.open(TestPhone.file("c:/tarrules/a.tar", tar));
        assertEquals(set("pre/", "d/"), list(archive, "/"));
        assertEquals(3, archive.getNode("/pre/fix/f.txt").originalSize);
        assertTrue(archive.getNode("/d/").isDirectory());
        archive.extract(new String[] { "/pre/fix/f.txt" }, "file:///c:/tarrules/out/", null, null);
        assertArrayEquals("abc".getBytes(), read("c:/tarrules/out/pre/fix/f.txt"));
        archive.close();
    }

    @Test
    public void refusesBadTars() throws Exception {
        byte[] tar = sample();
        byte[] badSum = tar.clone();
        badSum[0] ^= 1;
        byte[] random = new byte[2048];
        new Random(2).nextBytes(random);
        byte[][] bad = { badSum, random, Arrays.copyOf(tar, 5000) };
        for (int i = 0; i < bad.length; i++) {
            try {
                TarArchive.open(TestPhone.file("c:/tarbad/" + i + ".tar", bad[i]));
                fail("opened bad tar " + i);
            } catch (TarException expected) {
            }
        }
        // An entry path that leads outside the output folder is refused
        TarArchive archive = TarArchive.open(TestPhone.file("c:/tarbad/evil.tar",
                concat(header("../evil.txt", "", '0', 1), new byte[512], new byte[1024])));
        try {
            archive.extract(new String[] { "../evil.txt" }, "file:///c:/tarbad/out/", null, null);
            fail("extracted outside the folder");
        } catch (IOException expected) {
            assertFalse(TestPhone.local("c:/tarbad/evil.txt").exists());
        }
        archive.close();
    }

    /** gunzip skips the optional header fields its flags announce, and refuses what is not gzip. */
    @Test
    public void gunzipsHeaderFlagsAndRefusesOthers() throws Exception {
        TestPhone.startMidlet();
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(DATA);
        deflater.finish();
        byte[] deflated = new byte[80000];
        deflated = Arrays.copyOf(deflated, deflater.deflate(deflated));
        int crc = crc(DATA);
        byte[] header = { 31, (byte) 139, 8, 2 | 4 | 8 | 16, 0, 0, 0, 0, 0, 3, 3, 0, 'x', 'y', 'z', 'a', '.', 'b', 0,
            'c', 0, 1, 2 };
        byte[] trailer = { (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >>> 24), 0x70, 0x11, 1, 0 };
        byte[][] inputs = { concat(header, deflated, trailer), "not gzip".getBytes(), { 31, (byte) 139, 8, 0x20 } };
        for (int i = 0; i < inputs.length; i++) {
            FileConnection source = (FileConnection) Connector.open(TestPhone.file("c:/gunzip/" + i + ".gz", inputs[i]));
            FileConnection target = (FileConnection) Connector.open(TestPhone.file("c:/gunzip/" + i, new byte[0]));
            try {
                PowerGrasp.gunzipFile(source, target);
                assertEquals(0, i);
                assertArrayEquals(DATA, read("c:/gunzip/0"));
            } catch (GZipDataException e) {
                assertTrue(i > 0);
            }
            source.close();
            target.close();
        }
    }
}
