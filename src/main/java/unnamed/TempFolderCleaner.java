package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

/**
 * Deletes the temp files of the archive that is being closed
 */
public final class TempFolderCleaner extends Thread {

    private final PowerGrasp app;

    public TempFolderCleaner(PowerGrasp app) {
        this.app = app;
    }

    public final void run() {
        try {
            PowerGrasp.getTempFiles(app).deleteAll();
        } catch (Exception e) {
            PowerGrasp.getLogger(app).error("Unable to delete temp files: " + e);
        }
    }
}
