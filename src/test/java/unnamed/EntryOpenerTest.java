package unnamed;

import static org.junit.Assert.*;

import com.norvovik.powergrasp.FileViewingException;
import com.norvovik.powergrasp.PowerGrasp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Открыть on an entry of an opened ZIP, as PowerGrasp runs it: text screen, picture viewer, sound, temp-file cleanup.
 */
public class EntryOpenerTest {

    private static final AudioFormat PCM = new AudioFormat(8000f, 16, 1, true, false);
    private static PowerGrasp app;
    private static Display display;
    private static FileBrowser archiveScreen;
    private static Command open;

    @BeforeClass
    public static void openZip() throws Exception {
        app = TestPhone.startMidlet();
        display = PowerGrasp.getDisplay(app);
        archiveScreen = PowerGrasp.getArchiveScreen(app);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        put(zip, "readme.txt", "Привет, архив\nвторая строка".getBytes("UTF-8"));
        put(zip, "big.png", picture(400, 300, "png"));
        put(zip, "small.gif", picture(10, 8, "gif"));
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), PCM, 8000),
                AudioFileFormat.Type.WAVE, wav);
        put(zip, "tune.wav", wav.toByteArray());
        put(zip, "data.bin", new byte[]{1, 2, 3});
        zip.close();
        app.openArchive(TestPhone.file("c:/data/view.zip", bytes.toByteArray()));
        for (int i = 0; i < 100 && (PowerGrasp.getArchive(app) == null || display.getCurrent() != archiveScreen); i++) {
            Thread.sleep(100);
        }
        Field field = PowerGrasp.class.getDeclaredField("openCommand");
        field.setAccessible(true);
        open = (Command) field.get(app);
    }

    @AfterClass
    public static void closeZip() {
        PowerGrasp.goToMainMenu(app);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** Left half red, right half blue. */
    private static byte[] picture(int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Presses Открыть on the entry as the archive screen does, and waits for the viewer thread to finish. */
    private static Displayable open(String name) throws Exception {
        display.setCurrent(archiveScreen);
        TestPhone.waitFor(FileBrowser.class); // the screen a previous test left goes first
        app.onCommand(archiveScreen, open, new String[]{"/" + name});
        for (int i = 0; i < 100; i++) {
            Displayable shown = display.getCurrent();
            if (shown instanceof InfoScreen || shown instanceof Alert || viewerImage() != null
                    || EntryViewer.getPlayer(PowerGrasp.getEntryViewer(app)) != null) {
                break;
            }
            Thread.sleep(100);
        }
        return display.getCurrent();
    }

    private static File tempFile(String name) {
        return TestPhone.local(PowerGrasp.getTempFiles(app).rootPath.substring(1) + name);
    }

    private static Image viewerImage() throws Exception {
        Field field = EntryViewer.class.getDeclaredField("image");
        field.setAccessible(true);
        return (Image) field.get(PowerGrasp.getEntryViewer(app));
    }

    private static void waitDeleted(String name) throws Exception {
        for (int i = 0; i < 50 && tempFile(name).exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(name + " temp file left", tempFile(name).exists());
    }

    @Test
    public void openIsOfferedForViewableSavedEntriesOnly() throws Exception {
        assertTrue(app.acceptLabel(open, "readme.txt"));
        assertTrue(app.acceptLabel(open, "big.png"));
        assertTrue(app.acceptLabel(open, "tune.wav"));
        assertFalse(app.acceptLabel(open, "data.bin"));
        TestPhone.file("c:/data/added.png", picture(4, 4, "png"));
        PowerGrasp.getArchive(app).addEntry(new ZipFileEntry("added.png"), "file:///c:/data/added.png");
        assertFalse(app.acceptLabel(open, "added.png"));
    }

    @Test
    public void textEntryShowsOnTextScreen() throws Exception {
        Displayable shown = open("readme.txt");
        assertTrue(shown instanceof InfoScreen);
        InfoScreen screen = (InfoScreen) shown;
        assertEquals("readme.txt", screen.getTitle());
        Field lines = InfoScreen.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertEquals("Привет, архив", ((String[]) lines.get(screen))[0]);
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        assertSame(archiveScreen, TestPhone.waitFor(FileBrowser.class));
        waitDeleted("readme.txt");
    }

    @Test
    public void picturesAreShownScaledDownToTheScreen() throws Exception {
        EntryViewer viewer = PowerGrasp.getEntryViewer(app);
        assertSame(viewer, open("big.png"));
        Image image = viewerImage();
        assertEquals(viewer.getWidth(), image.getWidth());
        assertEquals(300 * viewer.getWidth() / 400, image.getHeight());
        int[] left = new int[1];
        int[] right = new int[1];
        image.getRGB(left, 0, 1, image.getWidth() / 4, image.getHeight() / 2, 1, 1);
        image.getRGB(right, 0, 1, image.getWidth() * 3 / 4, image.getHeight() / 2, 1, 1);
        assertTrue(Integer.toHexString(left[0]), (left[0] & 0xff0000) > 0xc00000 && (left[0] & 0xff) < 0x40);
        assertTrue(Integer.toHexString(right[0]), (right[0] & 0xff) > 0xc0 && (right[0] & 0xff0000) < 0x400000);
        viewer.keyPressed(Canvas.KEY_NUM5);
        assertSame(archiveScreen, TestPhone.waitFor(FileBrowser.class));
        assertNull(viewerImage());
        waitDeleted("big.png");

        assertSame(viewer, open("small.gif"));
        assertEquals(10, viewerImage().getWidth());
        assertEquals(8, viewerImage().getHeight());
        viewer.keyPressed(-7);
        waitDeleted("small.gif");
    }

    @Test
    public void gifAsVideoFallsBackToThePictureWithoutVideoControl() throws Exception {
        setGifVideo(true);
        try {
            assertSame(PowerGrasp.getEntryViewer(app), open("small.gif"));
            assertEquals(10, viewerImage().getWidth());
            PowerGrasp.getEntryViewer(app).keyPressed(Canvas.KEY_NUM5);
            waitDeleted("small.gif");
        } finally {
            setGifVideo(false);
        }
    }

    /** Ticks "GIF как видео" in Настройки as the user does. */
    private static void setGifVideo(boolean on) {
        SettingsForm settings = PowerGrasp.getSettingsForm(app);
        for (int i = 0; i < settings.size(); i++) {
            if ("Параметры".equals(settings.get(i).getLabel())) {
                ((ChoiceGroup) settings.get(i)).setSelectedIndex(4, on);
            }
        }
        settings.readFields();
        assertEquals(on, settings.isGifVideoEnabled());
    }

    @Test
    public void soundPlaysOrTheAlertSaysThereIsNoSoundDevice() throws Exception {
        boolean device = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, PCM));
        Displayable shown = open("tune.wav");
        if (device) {
            assertSame(PowerGrasp.getEntryViewer(app), shown);
            assertNotNull(EntryViewer.getPlayer(PowerGrasp.getEntryViewer(app)));
            PowerGrasp.getEntryViewer(app).keyPressed(Canvas.KEY_NUM5);
            assertNull(EntryViewer.getPlayer(PowerGrasp.getEntryViewer(app)));
        } else {
            assertTrue(shown instanceof Alert);
            assertTrue(((Alert) shown).getString(), ((Alert) shown).getString().indexOf("No line") >= 0);
            display.setCurrent(archiveScreen); // the user dismisses the alert
        }
        waitDeleted("tune.wav");
    }

    @Test
    public void viewerRefusesUnknownTypesWithTheirCause() throws Exception {
        FileConnection file = (FileConnection) Connector.open(TestPhone.file("c:/data/x.bin", new byte[]{1}));
        try {
            PowerGrasp.getEntryViewer(app).openFile("x.bin", file);
            fail();
        } catch (FileViewingException e) {
            assertNotNull(e.cause);
            assertTrue(e.getMessage().indexOf("x.bin") >= 0);
        } finally {
            file.close();
        }
    }
}
