package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

import com.norvovik.powergrasp.PowerGrasp;

public class ChapiSupportTest {

    private static boolean opened(PowerGrasp app, String url) {
        return PowerGrasp.getArchive(app) != null && url.equals(PowerGrasp.getArchive(app).getArchivePath());
    }

    @Test
    public void anInvokedArchiveOpensInPowerGrasp() throws Exception {
        PowerGrasp app = TestPhone.startMidlet();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("inside.txt"));
        zip.write("handled".getBytes("UTF-8"));
        zip.close();
        String url = TestPhone.file("c:/data/Invoked.ZIP", bytes.toByteArray());

        new ChapiSupport(app); // as PowerGrasp does where CHAPI is: registers
        new ChapiSupport(app); // found registered, it takes the server over
        Registry.getRegistry("another.App").invoke(new Invocation(url));
        for (int i = 0; i < 100 && !opened(app, url); i++) Thread.sleep(50);
        assertTrue(opened(app, url));

        try {
            Registry.getRegistry("another.App").invoke(new Invocation("file:///c:/data/notes.txt"));
            fail("no handler for .txt");
        } catch (ContentHandlerException e) {
            assertEquals(ContentHandlerException.NO_REGISTERED_HANDLER, e.getErrorCode());
        }
        SettingsFormTest.mainMenu(app);
    }

    @Test
    public void aRefusedRegistrationLeavesTheApplicationRunning() throws Exception {
        PowerGrasp app = TestPhone.startMidlet();
        String name = PowerGrasp.class.getName();
        Registry.getRegistry(name).unregister(name);
        Registry other = Registry.getRegistry("another.App");
        other.register("another.App", null, new String[0], null, null, name, null); // takes PowerGrasp's ID
        try {
            new ChapiSupport(app); // not registered: the error is logged
        } finally {
            other.unregister("another.App");
        }
        try {
            Registry.getServer(name);
            fail("registration was refused");
        } catch (ContentHandlerException e) {
            assertEquals(ContentHandlerException.NO_REGISTERED_HANDLER, e.getErrorCode());
        }
    }
}
