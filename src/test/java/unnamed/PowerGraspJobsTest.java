package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvovik.powergrasp.PowerGrasp;

/**
 * PowerGrasp's jobs end to end, driven through its screens as a user would, in MicroEmulator without a display.
 */
public class PowerGraspJobsTest {

    private static PowerGrasp app;
    private static Display display;
    private static FileBrowser archiveScreen;
    private static byte[] text;
    private static byte[] binary = new byte[70000];

    @BeforeClass
    public static void start() throws Exception {
        app = TestPhone.startMidlet();
        display = PowerGrasp.getDisplay(app);
        archiveScreen = PowerGrasp.getArchiveScreen(app);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 3000; i++) {
            b.append("line ").append(i % 37).append(" of the text\n");
        }
        text = b.toString().getBytes("UTF-8");
        new Random(5).nextBytes(binary);
        TestPhone.file("c:/e2e/src/note.txt", text);
        TestPhone.file("c:/e2e/src/sub/data.bin", binary);
    }

    /** Each job ends back at the main menu, as the user would leave it. */
    @After
    public void backToMenu() throws Exception {
        for (int i = 0; i < 5 && !(display.getCurrent() instanceof MainMenu); i++) {
            Displayable screen = display.getCurrent();
            app.onBack(screen);
            for (int j = 0; j < 40 && display.getCurrent() == screen; j++) {
                Thread.sleep(50);
            }
        }
        awaitScreen(MainMenu.class);
        assertNull(PowerGrasp.getArchive(app));
    }

    @Test
    public void openZipFromBrowserListsEntries() throws Exception {
        openZip();
        Enumeration root = PowerGrasp.getArchive(app).enumerate("/");
        assertEquals("dir/", root.nextElement());
        assertEquals("note.txt", root.nextElement());
        assertFalse(root.hasMoreElements());
        assertEquals("data.bin", PowerGrasp.getArchive(app).enumerate("/dir/").nextElement());

        ArchiveEntry note = PowerGrasp.getArchive(app).getNode("/note.txt");
        app.onCommand(archiveScreen, command("infoCommand"), new String[]{"/note.txt"});
        Field panel = FileBrowser.class.getDeclaredField("infoPanel");
        Field lines = ScrollingText.class.getDeclaredField("lines");
        panel.setAccessible(true);
        lines.setAccessible(true);
        String[] info = (String[]) lines.get(panel.get(archiveScreen));
        assertEquals("Размер (сж./разж.):", info[3]);
        assertEquals(note.compressedSize + ".0 байт/" + note.originalSize + ".0 байт", info[4]);
    }

    @Test
    public void extractSelectedEntriesByteIdentical() throws Exception {
        openZip();
        app.onCommand(archiveScreen, command("extractCommand"), new String[]{"/note.txt", "/dir/"});
        TestPhone.local("c:/e2e/out").mkdirs();
        chooseFolder("/c:/e2e/out/", archiveScreen);
        assertArrayEquals(text, read(TestPhone.local("c:/e2e/out/note.txt")));
        assertArrayEquals(binary, read(TestPhone.local("c:/e2e/out/dir/data.bin")));
    }

    @Test
    public void createZipReadByJavaUtilZip() throws Exception {
        newArchive("made", 0);
        addSourceFiles();
        app.onCommand(archiveScreen, command("saveCommand"), null);
        TestPhone.local("c:/e2e/zip").mkdirs();
        chooseFolder("/c:/e2e/zip/", archiveScreen);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(TestPhone.local("c:/e2e/zip/made.zip")));
        Map<String, byte[]> contents = new HashMap<String, byte[]>();
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            contents.put(e.getName(), readAll(zip));
        }
        zip.close();
        assertArrayEquals(text, contents.get("note.txt"));
        assertArrayEquals(binary, contents.get("sub/data.bin"));
    }

    @Test
    public void gunzipAndGzipOneFile() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(binary);
        out.close();
        TestPhone.file("c:/e2e/g/data.bin.gz", gz.toByteArray());
        TestPhone.local("c:/e2e/gout").mkdirs();
        mainMenu(0);
        app.onCommand(PowerGrasp.getFileBrowser(app), List.SELECT_COMMAND, new String[]{"/c:/e2e/g/data.bin.gz"});
        chooseFolder("/c:/e2e/gout/", null);
        assertArrayEquals(binary, read(TestPhone.local("c:/e2e/gout/data.bin")));

        ArchiveNameScreen names = mainMenu(1);
        SettingsFormTest.press(names, "Перейти");
        awaitScreen(field("fileSelectScreen"));
        app.onCommand((Displayable) field("fileSelectScreen"), List.SELECT_COMMAND, new String[]{"/c:/e2e/src/note.txt"});
        chooseFolder("/c:/e2e/gout/", null);
        byte[] packed = read(TestPhone.local("c:/e2e/gout/note.txt.gz"));
        assertEquals(0x18, packed[3]); // the name and the comment
        long mtime = (packed[4] & 0xFF) | (packed[5] & 0xFF) << 8 | (packed[6] & 0xFF) << 16 | (packed[7] & 0xFFL) << 24;
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - mtime) < 60);
        assertEquals("note.txt", new String(packed, 10, 8, "UTF-8"));
        assertArrayEquals(text, readAll(new GZIPInputStream(new ByteArrayInputStream(packed))));
    }

    @Test
    public void createTarGzGzipsTheSavedTar() throws Exception {
        newArchive("bundle", 2);
        addSourceFiles();
        app.onCommand(archiveScreen, command("saveCommand"), null);
        TestPhone.local("c:/e2e/tgz").mkdirs();
        chooseFolder("/c:/e2e/tgz/", null);
        TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(
                new FileInputStream(TestPhone.local("c:/e2e/tgz/bundle.tar.gz"))));
        Map<String, byte[]> contents = new HashMap<String, byte[]>();
        for (TarArchiveEntry e; (e = tar.getNextEntry()) != null; ) {
            contents.put(e.getName(), readAll(tar));
        }
        tar.close();
        assertArrayEquals(text, contents.get("note.txt"));
        assertArrayEquals(binary, contents.get("sub/data.bin"));
    }

    /** Выйти: the temp tar of an opened tar.gz goes at exit. */
    @Test
    public void exitDeletesTempFiles() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(gz));
        TarArchiveEntry entry = new TarArchiveEntry("note.txt");
        entry.setSize(text.length);
        tar.putArchiveEntry(entry);
        tar.write(text);
        tar.closeArchiveEntry();
        tar.close();
        TestPhone.file("c:/e2e/t/pack.tar.gz", gz.toByteArray());
        mainMenu(0);
        app.onCommand(PowerGrasp.getFileBrowser(app), List.SELECT_COMMAND, new String[]{"/c:/e2e/t/pack.tar.gz"});
        awaitScreen(archiveScreen);
        assertEquals("note.txt", PowerGrasp.getArchive(app).enumerate("/").nextElement());
        File temp = TestPhone.local(PowerGrasp.getTempFiles(app).rootPath.substring(1) + "pack.tar");
        assertTrue(temp.exists());
        app.destroyApp(false);
        assertFalse(temp.exists());
    }

    private void openZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("note.txt"));
        zip.write(text);
        zip.putNextEntry(new ZipEntry("dir/"));
        zip.putNextEntry(new ZipEntry("dir/data.bin"));
        zip.write(binary);
        zip.close();
        TestPhone.file("c:/e2e/open.zip", bytes.toByteArray());
        mainMenu(0);
        app.onCommand(PowerGrasp.getFileBrowser(app), List.SELECT_COMMAND, new String[]{"/c:/e2e/open.zip"});
        awaitScreen(archiveScreen);
    }

    /** Создать архив: the name screen with a name and the format chosen, then ОК. */
    private void newArchive(String name, int format) throws Exception {
        ArchiveNameScreen names = mainMenu(1);
        ((TextField) names.get(0)).setString(name);
        ((ChoiceGroup) names.get(2)).setSelectedIndex(format, true);
        names.itemStateChanged(names.get(2));
        app.commandAction(ArchiveNameScreen.okCommand, names);
        awaitScreen(archiveScreen);
    }

    /** Добавить: note.txt and the folder sub/ of c:/e2e/src. */
    private void addSourceFiles() throws Exception {
        app.onCommand(archiveScreen, command("addCommand"), null);
        FileBrowser files = (FileBrowser) field("fileSelectScreen");
        awaitScreen(files);
        files.setPath("/c:/e2e/src/");
        app.onCommand(files, List.SELECT_COMMAND, new String[]{"/c:/e2e/src/note.txt", "/c:/e2e/src/sub/"});
        awaitScreen(archiveScreen);
    }

    private ArchiveNameScreen mainMenu(int item) throws Exception {
        awaitScreen(MainMenu.class);
        MainMenu menu = (MainMenu) display.getCurrent();
        menu.selected = item;
        app.commandAction(List.SELECT_COMMAND, menu);
        awaitScreen(item == 1 ? ArchiveNameScreen.class : (Object) PowerGrasp.getFileBrowser(app));
        return item == 1 ? (ArchiveNameScreen) display.getCurrent() : null;
    }

    /** "Выбрать текущую" in the save screen on the given folder, then waits for the job to end on the given screen. */
    private void chooseFolder(String folder, Displayable then) throws Exception {
        FileBrowser save = (FileBrowser) field("saveScreen");
        awaitScreen(save);
        save.setPath(folder);
        save.commandAction(FileBrowser.cmdSelectCurrent, save);
        awaitScreen(then == null ? (Object) MainMenu.class : then);
    }

    /** Waits for the screen (or a screen of the class) and fails at once on an error alert. */
    private static void awaitScreen(Object screen) throws Exception {
        for (int i = 0; i < 100 && !shows(screen) && !(display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        Displayable now = display.getCurrent();
        assertTrue(now instanceof Alert ? ((Alert) now).getString() : String.valueOf(now), shows(screen));
    }

    private static boolean shows(Object screen) {
        Displayable now = display.getCurrent();
        return screen instanceof Class ? ((Class<?>) screen).isInstance(now) : now == screen;
    }

    private static Object field(String name) throws Exception {
        Field field = PowerGrasp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app);
    }

    private static Command command(String name) throws Exception {
        return (Command) field(name);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
