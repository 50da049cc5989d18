package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.norvovik.powergrasp.PowerGrasp;
import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class AboutScreenTest {

    static PowerGrasp app;
    static AboutScreen about;
    static HttpServer server;
    static File jad;
    static final StringBuffer requests = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        app = TestPhone.startMidlet();
        MainMenu menu = SettingsFormTest.mainMenu(app);
        menu.selected = 3;
        app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu);
        about = (AboutScreen) TestPhone.waitFor(AboutScreen.class);
        File site = TestPhone.local("../site");
        jad = new File(site, "powergrasp/PowerGrasp.jad");
        jad.getParentFile().mkdirs();
        server = UpdateServer.start(0, site);
        proxy(server.getAddress().getPort());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                synchronized (requests) { requests.append(text).append('\n'); requests.notifyAll(); }
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        SettingsFormTest.mainMenu(app);
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    static void serve(String jadText) throws Exception {
        jad.delete();
        if (jadText != null) {
            FileOutputStream out = new FileOutputStream(jad);
            out.write(jadText.getBytes("UTF-8"));
            out.close();
        }
    }

    static void assertPlatformRequest(String url) throws Exception {
        synchronized (requests) {
            for (int i = 0; i < 50 && requests.toString().indexOf(url) < 0; i++) requests.wait(100);
            assertTrue(requests.toString(), requests.toString().indexOf(url) >= 0);
        }
    }

    /** Обн. then Поиск; the status once changed (with wait: once the check has ended). */
    static String check(boolean wait) throws Exception {
        SettingsFormTest.press(about, "Обн.");
        SettingsFormTest.press(about.updateForm, "Поиск");
        Field checker = AboutScreen.class.getDeclaredField("checkerThread");
        checker.setAccessible(true);
        if (wait) ((Thread) checker.get(about)).join(5000);
        for (int i = 0; i < 100 && about.statusItem.getText().startsWith("Нажмите"); i++) Thread.sleep(50);
        return about.statusItem.getText();
    }

    @Test
    public void showsNameAndVersionAndOpensTheSite() throws Exception {
        assertEquals("PowerGrasp 1.0.0\n", ((StringItem) about.get(0)).getText());
        SettingsFormTest.press(about, "На сайт");
        assertPlatformRequest("http://archiver.example/powergrasp/\n");
    }

    @Test
    public void updateCheckFetchesTheJad() throws Exception {
        serve("MIDlet-Name: PowerGrasp\nMIDlet-Version: 1.0.0\n");
        assertEquals("Уже установлена последняя версия", check(true));
        serve("MIDlet-Name: PowerGrasp\r\nMIDlet-Version: 1.2.0\r\nMIDlet-Vendor: Norvovik\r\n");
        assertEquals("Обнаружена новая версия: 1.2.0\nТекущая версия: 1.0.0", check(true));
        SettingsFormTest.press(about.updateForm, "Скачать");
        assertPlatformRequest("http://archiver.example/powergrasp/PowerGrasp.jad\n");
        serve(null);
        assertEquals(about.networkErrorText, check(true));
    }

    @Test
    public void backCancelsARunningCheck() throws Exception {
        ServerSocket silent = new ServerSocket(0); // takes the connection, never answers
        proxy(silent.getLocalPort());
        try {
            assertEquals("Проверка обновлений", check(false));
            SettingsFormTest.press(about.updateForm, "Назад");
            assertTrue(TestPhone.waitFor(MainMenu.class) instanceof MainMenu);
        } finally {
            silent.close();
            proxy(server.getAddress().getPort());
        }
        Thread.sleep(500);
        assertEquals("Проверка обновлений", about.statusItem.getText());
    }

    @Test
    public void versionsCompareByNumber() throws Exception {
        String[][] cases = {{"0.9.9", null}, {"1.0", null}, {"1.0.1", "1.0.1"}, {"1.1", "1.1"}, {"1.10.0", "1.10.0"}};
        for (int i = 0; i < cases.length; i++) {
            serve("MIDlet-Jar-URL: PowerGrasp.jar\nMIDlet-Version:  " + cases[i][0] + "\n");
            assertEquals(cases[i][0], cases[i][1],
                    UpdateChecker.findNewerVersion(app, "http://archiver.example/powergrasp/PowerGrasp.jad"));
        }
    }
}
