package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvovik.powergrasp.PowerGrasp;

public class SettingsFormTest {

    static PowerGrasp app;
    static Display display;
    static MainMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        app = TestPhone.startMidlet();
        display = Display.getDisplay(app);
        menu = mainMenu(app);
    }

    @AfterClass
    public static void restoreDefaults() throws Exception {
        SettingsForm settings = PowerGrasp.getSettingsForm(app);
        settings.setDefaults();
        settings.saveSettings();
        app.onSettingsChanged(); // the other tests run with the defaults
    }

    /** Back to the main menu, whatever earlier tests left. */
    static MainMenu mainMenu(PowerGrasp app) throws Exception {
        Field f = PowerGrasp.class.getDeclaredField("mainMenu");
        f.setAccessible(true);
        Display.getDisplay(app).setCurrent((MainMenu) f.get(app));
        return (MainMenu) TestPhone.waitFor(MainMenu.class);
    }

    /** Presses the screen's command with the label (its soft key). */
    static void press(Displayable screen, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        Method l = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        l.setAccessible(true);
        Vector commands = (Vector) m.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) l.invoke(screen)).commandAction(c, screen);
                return;
            }
        }
        fail("no " + label);
    }

    static SettingsForm openSettings() throws Exception {
        menu.selected = 2;
        app.commandAction(List.SELECT_COMMAND, menu);
        return (SettingsForm) TestPhone.waitFor(SettingsForm.class);
    }

    static int records(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    private static void pickFolder(SettingsForm form, String path, Class next) throws Exception {
        press(form, "Выбр. др.");
        FileBrowser picker = (FileBrowser) TestPhone.waitFor(FileBrowser.class);
        picker.setPath(path);
        picker.commandAction(FileBrowser.cmdSelectCurrent, picker);
        TestPhone.waitFor(next);
    }

    @Test
    public void savedSettingsApplyAtOnceAndComeBackAfterRestart() throws Exception {
        SettingsForm form = openSettings();
        assertEquals(2, records("Settings")); // written at first start

        pickFolder(form, "/c:/", Alert.class); // a drive's root is refused
        String oldFolder = form.folderPath;
        assertEquals(oldFolder, ((StringItem) form.get(0)).getText());

        TestPhone.local("c:/other/new temp").mkdirs();
        FileConnection temp = PowerGrasp.getTempFiles(app).createFile("old.txt");
        temp.close();
        pickFolder(form, "/c:/other/new temp", SettingsForm.class);
        ((Gauge) form.get(2)).setValue(3);
        ((ChoiceGroup) form.get(3)).setSelectedFlags(new boolean[] {true, true, false, false, true});
        ((ChoiceGroup) form.get(4)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(1, true);
        press(form, "Сохр.");

        assertSame(menu, TestPhone.waitFor(MainMenu.class));
        assertEquals(3, ZipArchive.compressionLevel);
        assertTrue(ZipArchive.fastCompression && ZipArchive.requireCentralDirectory);
        assertEquals(2, menu.colorIndex);
        assertEquals("windows-1251", TextCharset.charset);
        assertEquals("file:///c:/other/new temp/PowerGraspTempFile.tmp", ArchiveBase.tempFilePath);
        assertEquals("/c:/other/new temp/", PowerGrasp.getTempFiles(app).rootPath);
        assertFalse(TestPhone.local(oldFolder.substring(1) + "old.txt").exists()); // the old temp folder emptied

        SettingsForm restarted = new SettingsForm(display, menu);
        assertEquals("/c:/other/new temp/", restarted.folderPath);
        assertEquals(3, restarted.compressionLevel());
        assertTrue(restarted.fastCompression() && restarted.requireCentralDirectory() && restarted.isGifVideoEnabled());
        assertFalse(restarted.refreshOnExit() || restarted.buttonBarVisible());
        assertEquals(2, restarted.colorIndex());
        assertEquals("windows-1251", restarted.preferredCharset());
    }

    @Test
    public void cancelRestoresTheForm() throws Exception {
        SettingsForm form = openSettings();
        Gauge level = (Gauge) form.get(2);
        int saved = level.getValue();
        level.setValue(saved == 0 ? 1 : 0);
        pickFolder(form, "/e:/", Alert.class);
        pickFolder(form, "/c:/other/", SettingsForm.class);
        press(form, "Отмена");
        assertSame(menu, TestPhone.waitFor(MainMenu.class));
        assertEquals(saved, level.getValue());
        assertEquals(form.folderPath, ((StringItem) form.get(0)).getText());
    }

    @Test
    public void firstStartAndBrokenRecordGiveDefaults() throws Exception {
        RecordStore.deleteRecordStore("Settings");
        SettingsForm fresh = new SettingsForm(display, menu);
        assertEquals("/c:/other/temp/", fresh.folderPath);
        assertEquals(9, fresh.compressionLevel());
        assertTrue(fresh.refreshOnExit() && fresh.buttonBarVisible());
        assertFalse(fresh.fastCompression() || fresh.requireCentralDirectory() || fresh.isGifVideoEnabled());
        assertEquals("UTF-8", fresh.preferredCharset());

        RecordStore store = RecordStore.openRecordStore("Settings", false);
        store.setRecord(1, new byte[] {4}, 0, 1); // truncated
        store.setRecord(2, "/c:/x/".getBytes("UTF-8"), 0, 6);
        store.closeRecordStore();
        assertEquals("/c:/other/temp/", new SettingsForm(display, menu).folderPath);
        assertEquals(2, records("Settings")); // defaults rewritten
    }
}
