package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

import java.io.IOException;

/**
 * Deletes the temp file of the entry that was just viewed, after its viewer has closed.
 */
public final class TempFileCleaner extends Thread {

    private final PowerGrasp app;

    public TempFileCleaner(PowerGrasp app) {
        this.app = app;
    }

    public void run() {
        try {
            PowerGrasp.getTempFiles(app).deleteLastFile();
        } catch (IOException e) {
            e.printStackTrace();
            PowerGrasp.getLogger(app).error("Unable to delete temp file: " + e.toString());
        }
    }
}
