package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvovik.powergrasp.PowerGrasp;

public class LogSettingsFormTest {

    static PowerGrasp app;
    static LogSettingsForm form;
    static final Logger logger = Logger.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        app = TestPhone.startMidlet();
        app.onCombo(0); // the key combination 1-3-6-1-4-3
        form = (LogSettingsForm) TestPhone.waitFor(LogSettingsForm.class);
    }

    @AfterClass
    public static void back() throws Exception {
        SettingsFormTest.mainMenu(app);
    }

    /** Shows the form: the save's alert comes over it when the save is done. */
    private static void showForm() throws Exception {
        Display.getDisplay(app).setCurrent(form);
        TestPhone.waitFor(LogSettingsForm.class);
    }

    private static String text(LogConsole console) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < console.size(); i++) all.append(((StringItem) console.get(i)).getText());
        return all.toString();
    }

    @Test
    public void levelAndPathAreKeptAndTheConsoleShowsTheLog() throws Exception {
        assertEquals(1, SettingsFormTest.records("LoggingSettings")); // written at first start
        ((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
        form.pathField.setString("file:///c:/other/fine.log");
        SettingsFormTest.press(form, "Сохр.");
        assertEquals(2, logger.getLevel());
        logger.setLevel(0);
        LogSettingsForm restarted = new LogSettingsForm(Display.getDisplay(app), null, null);
        assertEquals(2, logger.getLevel());
        assertEquals("file:///c:/other/fine.log", restarted.pathField.getString());

        logger.debug("before the console");
        SettingsFormTest.press(form, "Просмотр лога");
        LogConsole console = (LogConsole) TestPhone.waitFor(LogConsole.class);
        logger.error("while it is the console");
        assertTrue(text(console).indexOf("before the console\n") >= 0);
        assertTrue(text(console).indexOf("while it is the console\n") >= 0);
        SettingsFormTest.press(console, "Назад");
        assertSame(form, TestPhone.waitFor(LogSettingsForm.class));
        logger.setLevel(1);
    }

    @Test
    public void saveLogWritesTheFileWithTheVersion() throws Exception {
        logger.error("an entry to save");
        form.pathField.setString("file:///c:/other/logs/new/pg.log");
        showForm();
        SettingsFormTest.press(form, "Сохр. лог");
        assertEquals("Готово", ((Alert) TestPhone.waitFor(Alert.class)).getTitle());
        String log = new String(Files.readAllBytes(TestPhone.local("c:/other/logs/new/pg.log").toPath()), "UTF-8");
        assertTrue(log.startsWith("Program version: PowerGrasp 1.0.0\n"));
        assertTrue(log.indexOf("an entry to save\n") > 0 && log.endsWith("End of log"));

        form.pathField.setString("file:///c:/other/logs/new/pg.log/x.log"); // a file stands in the way
        showForm();
        SettingsFormTest.press(form, "Сохр. лог");
        assertEquals("Ошибка", ((Alert) TestPhone.waitFor(Alert.class)).getTitle());
    }

    @Test
    public void saveLogLeavesTheEventThreadFree() throws Exception {
        final Display display = Display.getDisplay(app);
        final StringBuffer served = new StringBuffer(), seen = new StringBuffer();
        logger.setConsole(new TextSink() { // the save's error goes to a console that needs the event thread
            public int append(String text) {
                if (!(Thread.currentThread() instanceof LogSaveThread)) return 0;
                display.callSerially(new Runnable() { public void run() { served.append("run"); } });
                for (int i = 0; i < 30 && served.length() == 0; i++) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                }
                seen.append(served.length() > 0 ? "served" : "held");
                return 0;
            }
        });
        TestPhone.file("c:/other/in-the-way", new byte[0]);
        form.pathField.setString("file:///c:/other/in-the-way/x.log");
        showForm();
        display.callSerially(new Runnable() { // the user presses the command
            public void run() {
                try { SettingsFormTest.press(form, "Сохр. лог"); } catch (Exception e) { fail(e.toString()); }
            }
        });
        assertEquals("Ошибка", ((Alert) TestPhone.waitFor(Alert.class)).getTitle());
        assertEquals("served", seen.toString());
    }

    @Test
    public void levelsFilterTheEntries() {
        final StringBuffer seen = new StringBuffer();
        int level = logger.getLevel();
        logger.setConsole(new TextSink() {
            public int append(String text) { seen.append(text); return 0; }
        });
        seen.setLength(0);
        try {
            logger.setLevel(-1);
            logger.error("e-1");
            logger.setLevel(0);
            logger.error("e0"); logger.info("i0");
            logger.setLevel(1);
            logger.info("i1"); logger.fine("f1"); logger.debug("d1");
            logger.setLevel(2);
            logger.fine("f2"); logger.debug("d2");
        } finally {
            logger.setLevel(level);
        }
        assertEquals("e0\ni1\nf2\nd2\n", seen.toString());
    }
}
