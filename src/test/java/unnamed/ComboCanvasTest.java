package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.norvovik.powergrasp.PowerGrasp;

/**
 * Key combinations and key 9 typed on PowerGrasp's main menu, and key 9 in its file browser.
 */
public class ComboCanvasTest {

    /** Shows the main menu and waits until the phone has handled the change (showNotify included). */
    private static MainMenu mainMenu(PowerGrasp app) throws InterruptedException {
        PowerGrasp.goToMainMenu(app);
        MainMenu menu = (MainMenu) TestPhone.waitFor(MainMenu.class);
        final CountDownLatch handled = new CountDownLatch(1);
        PowerGrasp.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        handled.await(5, TimeUnit.SECONDS);
        return menu;
    }

    private static void type(MainMenu menu, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            menu.keyPressed(keys.charAt(i));
        }
    }

    @Test
    public void combinationsOpenTheirScreensAndAWrongKeyStartsOver() throws Exception {
        PowerGrasp app = TestPhone.startMidlet();
        Display display = PowerGrasp.getDisplay(app);
        MainMenu menu = mainMenu(app);

        type(menu, "1362143");
        Thread.sleep(500);
        assertSame(menu, display.getCurrent());

        type(menu, "136143");
        assertTrue(TestPhone.waitFor(LogSettingsForm.class) instanceof LogSettingsForm);

        menu = mainMenu(app);
        type(menu, "666333");
        Alert alert = (Alert) TestPhone.waitFor(Alert.class);
        assertEquals("О нет! 666!", alert.getTitle());
        mainMenu(app);
    }

    @Test
    public void key9HidesTheAppAndShowingResumes() throws Exception {
        PowerGrasp app = TestPhone.startMidlet();
        MainMenu menu = mainMenu(app);
        menu.keyPressed(Canvas.KEY_NUM9);
        assertTrue(PowerGrasp.isPaused(app));
        menu.showNotify();
        assertFalse(PowerGrasp.isPaused(app));

        FileBrowser browser = PowerGrasp.getFileBrowser(app);
        browser.keyPressed(Canvas.KEY_NUM9);
        assertTrue(PowerGrasp.isPaused(app));
        browser.showNotify();
        assertFalse(PowerGrasp.isPaused(app));
    }
}
