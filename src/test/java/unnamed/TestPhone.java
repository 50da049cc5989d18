package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.norvovik.powergrasp.PowerGrasp;

/**
 * The phone the tests run on: MicroEmulator's file system under a temporary user.home.
 */
public final class TestPhone {

    private static File home;
    private static PowerGrasp midlet;

    /** Sets user.home once and returns MicroEmulator's filesystem folder, holding the roots c: and e:. */
    public static synchronized File fsRoot() {
        if (home == null) {
            try {
                home = File.createTempFile("phone", "");
                home.delete();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            System.setProperty("user.home", home.getPath());
            new File(home, ".microemulator/filesystem/c:/other").mkdirs();
            new File(home, ".microemulator/filesystem/e:").mkdirs();
        }
        return new File(home, ".microemulator/filesystem");
    }

    /** Writes a file on the phone, e.g. file("c:/data/a.txt", bytes), and returns its file:/// URL. */
    public static String file(String path, byte[] data) throws IOException {
        File f = new File(fsRoot(), path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return "file:///" + path;
    }

    /** The local file behind a phone path such as "c:/data/a.txt". */
    public static File local(String path) {
        return new File(fsRoot(), path);
    }

    /**
     * Starts PowerGrasp once in MicroEmulator without a display (in-memory RMS, the build's JAD) and returns it
     * when its first screen is shown.
     */
    public static synchronized PowerGrasp startMidlet() throws InterruptedException {
        if (midlet == null) {
            fsRoot();
            Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "target/PowerGrasp.jad",
                "com.norvovik.powergrasp.PowerGrasp"});
            midlet = (PowerGrasp) MIDletBridge.getCurrentMIDlet();
            waitFor(Displayable.class);
        }
        return midlet;
    }

    /** Waits up to ten seconds for a screen of the given type to be current, and returns the current screen. */
    public static Displayable waitFor(Class type) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(100);
        }
        return display.getCurrent();
    }

    /** The names an archive lists in a folder, sorted. */
    public static Set<String> list(ArchiveBase archive, String folder) {
        Set<String> names = new TreeSet<String>();
        for (Enumeration e = archive.enumerate(folder); e.hasMoreElements();) {
            names.add((String) e.nextElement());
        }
        return names;
    }

    public static Set<String> set(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }
}
