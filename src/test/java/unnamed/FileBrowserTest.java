package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.norvovik.powergrasp.PowerGrasp;

/**
 * The file browser: listing order, moving and selecting, the pickers and the error paths.
 */
public class FileBrowserTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    /** Records what a browser hands back. */
    private static final class Listener implements BackListener {
        final Vector events = new Vector();

        public void onBack(Displayable displayable) {
            events.addElement("back");
        }

        public void onCommand(Displayable displayable, Command command, String[] paths) {
            StringBuffer s = new StringBuffer(command.getLabel());
            for (int i = 0; i < paths.length; i++) {
                s.append(' ').append(paths[i]);
            }
            events.addElement(s.toString());
        }
    }

    /** The label under the cursor, or null while the folder read in the background replaces the list. */
    private static String label(FileBrowser browser) {
        try {
            return browser.getCurrentLabel();
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static void waitForLabel(FileBrowser browser, String label) throws InterruptedException {
        for (int i = 0; i < 100 && !label.equals(label(browser)); i++) {
            Thread.sleep(50);
        }
        assertEquals(label, browser.getCurrentLabel());
    }

    /** The labels, moving down until the list wraps around, written from the label top on. */
    private static String labels(FileBrowser browser, String top) {
        String first = label(browser);
        Vector cycle = new Vector();
        try {
            for (int i = 0; i < 40 && first != null; i++) {
                cycle.addElement(label(browser));
                browser.keyPressed(DOWN);
                if (first.equals(label(browser))) {
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return ""; // read again when the list is complete
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0, start = cycle.indexOf(top); start >= 0 && i < cycle.size(); i++) {
            s.append(i == 0 ? "" : " ").append(cycle.elementAt((start + i) % cycle.size()));
        }
        return s.toString();
    }

    /** Waits up to five seconds for the folder read in the background to list as expected. */
    private static void assertListing(FileBrowser browser, String expected) throws InterruptedException {
        String top = expected.substring(0, expected.indexOf(' '));
        for (int i = 0; i < 100 && !expected.equals(labels(browser, top)); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, labels(browser, top));
    }

    private static void moveTo(FileBrowser browser, String label) {
        for (int i = 0; i < 20 && !label.equals(browser.getCurrentLabel()); i++) {
            browser.keyPressed(DOWN);
        }
        assertEquals(label, browser.getCurrentLabel());
    }

    private static void enter(FileBrowser browser, String folder) {
        moveTo(browser, folder);
        browser.keyPressed(FIRE);
    }

    private static FileBrowser show(PowerGrasp app, FileBrowser browser) throws InterruptedException {
        Display display = PowerGrasp.getDisplay(app);
        browser.setButtonBarVisible(false); // the menu opens at once, without sliding in
        display.setCurrent(browser);
        for (int i = 0; i < 100 && display.getCurrent() != browser; i++) {
            Thread.sleep(50);
        }
        return browser;
    }

    @Test
    public void listsFoldersFirstThenArchivesByTypeAndGoesBackOntoTheFolderLeft() throws Exception {
        String[] files = {"b.txt", "a.tar", "z.zip", "c.gz", "y.rar", "x.tar.gz", "sub/k.txt", "dir/k.txt"};
        for (int i = 0; i < files.length; i++) {
            TestPhone.file("c:/list/" + files[i], new byte[0]);
        }
        PowerGrasp app = TestPhone.startMidlet();
        FileBrowser browser = PowerGrasp.getFileBrowser(app);
        browser.setFileSystem(FileAccessImpl.getInstance()); // back at the roots whatever ran before
        show(app, browser);
        assertListing(browser, "c: e:");
        enter(browser, "c:");
        waitForLabel(browser, "..");
        enter(browser, "list");
        assertListing(browser, ".. dir sub z.zip y.rar a.tar x.tar.gz c.gz b.txt");
        moveTo(browser, "..");
        browser.keyPressed(UP);
        assertEquals("b.txt", browser.getCurrentLabel());

        browser.keyPressed(DOWN);
        browser.keyPressed(FIRE);
        waitForLabel(browser, "list");
        assertEquals("/c:/", browser.getPath());
        browser.keyPressed(RIGHT_SOFT);
        assertTrue(TestPhone.waitFor(MainMenu.class) instanceof MainMenu);
    }

    @Test
    public void pickersMarkFilesMakeFoldersAndRefuseTheRoot() throws Exception {
        TestPhone.file("c:/pick/a.zip", new byte[0]);
        TestPhone.file("c:/pick/b.gz", new byte[0]);
        TestPhone.file("c:/pick/c.txt", new byte[0]);
        PowerGrasp app = TestPhone.startMidlet();
        Listener listener = new Listener();
        FileBrowser picker = show(app, new FileBrowser("Выбор файлов", FileAccessImpl.getInstance(), listener,
                null, true, true, true, false));
        waitForLabel(picker, "c:");
        enter(picker, "c:");
        waitForLabel(picker, "..");
        enter(picker, "pick");
        assertListing(picker, ".. a.zip b.gz c.txt");
        moveTo(picker, "..");
        picker.keyPressed(LEFT_SOFT); // Отметить: Несколько, Все
        picker.keyPressed(FIRE);
        moveTo(picker, "a.zip");
        picker.keyPressed(FIRE);
        moveTo(picker, "c.txt");
        picker.keyPressed(FIRE);
        picker.keyPressed(LEFT_SOFT); // Все, Снять все, Готово
        picker.keyPressed(UP);
        picker.keyPressed(FIRE);
        assertEquals("[ /c:/pick/a.zip /c:/pick/c.txt]", listener.events.toString());

        // a .gz chosen in the archive browser goes to the folder picker
        FileBrowser browser = PowerGrasp.getFileBrowser(app);
        browser.setFileSystem(FileAccessImpl.getInstance());
        browser.setPath("/c:/pick/");
        show(app, browser);
        assertListing(browser, ".. a.zip b.gz c.txt");
        moveTo(browser, "b.gz");
        browser.keyPressed(FIRE);
        Display display = PowerGrasp.getDisplay(app);
        for (int i = 0; i < 100 && display.getCurrent() == browser; i++) {
            Thread.sleep(50);
        }
        FileBrowser saver = (FileBrowser) display.getCurrent();
        assertEquals("Сохранить в", saver.getTitle());
        saver.setButtonBarVisible(false);
        assertListing(saver, ".. a.zip b.gz c.txt");
        moveTo(saver, "..");
        saver.keyPressed(LEFT_SOFT); // Новая папка, Выбрать текущую
        saver.keyPressed(FIRE);
        FileNameBox box = (FileNameBox) TestPhone.waitFor(FileNameBox.class);
        box.setString("made");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(FileNameBox.OK_COMMAND, box);
        assertListing(saver, ".. made a.zip b.gz c.txt");
        assertTrue(TestPhone.local("c:/pick/made").isDirectory());
        moveTo(saver, "made");

        enter(saver, "..");
        waitForLabel(saver, "pick");
        enter(saver, "..");
        waitForLabel(saver, "c:");
        saver.keyPressed(LEFT_SOFT); // Выбрать текущую, Выбрать папку
        saver.keyPressed(FIRE);
        Alert alert = (Alert) TestPhone.waitFor(Alert.class);
        assertEquals("Нельзя выбирать корневую папку", alert.getString());
        PowerGrasp.goToMainMenu(app);
    }

    @Test
    public void deleteAsksFirstAndMissingPermissionIsShown() throws Exception {
        TestPhone.file("c:/del/gone.txt", new byte[0]);
        PowerGrasp app = TestPhone.startMidlet();
        Listener listener = new Listener();
        FileBrowser browser = new FileBrowser(null, FileAccessImpl.getInstance(), listener, null, true, true, false, true);
        browser.setPath("/c:/del/");
        show(app, browser);
        assertListing(browser, ".. gone.txt");
        moveTo(browser, "gone.txt");
        browser.keyPressed(CLEAR);
        browser.keyPressed(RIGHT_SOFT); // Отмена
        assertTrue(TestPhone.local("c:/del/gone.txt").exists());
        browser.keyPressed(CLEAR);
        browser.keyPressed(LEFT_SOFT); // ОК
        assertFalse(TestPhone.local("c:/del/gone.txt").exists());
        assertEquals(0, listener.events.size());

        FileSystem denied = new FileSystem() {
            public Enumeration enumerate(String path) {
                throw new SecurityException();
            }

            public boolean canCreateFolder(String path) {
                return true;
            }

            public boolean canDelete(String path) {
                return true;
            }

            public void createFolder(String path, String name) {
            }

            public void delete(String path) {
            }
        };
        browser = show(app, new FileBrowser(null, denied, listener, null, true, true, false, true));
        Thread.sleep(500);
        browser.keyPressed(DOWN);
        assertEquals("[back]", listener.events.toString());
        PowerGrasp.goToMainMenu(app);
    }
}
