package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Gzips one file into the chosen folder, or gunzips a .gz file there
 */
public final class GzipPacker extends Thread {

    private final PowerGrasp app;
    private final String sourceUrl;
    private final String folderUrl;
    private final ProgressListener listener;

    /**
     * @param sourceUrl URL of the file to gzip or of the .gz file to unpack
     * @param folderUrl URL of the target folder (ends with a slash)
     */
    public GzipPacker(PowerGrasp app, String sourceUrl, String folderUrl, ProgressListener listener) {
        this.app = app;
        this.sourceUrl = sourceUrl;
        this.folderUrl = folderUrl;
        this.listener = listener;
    }

    public final void run() {
        FileConnection source = null, target = null;
        boolean done = false;
        try {
            boolean packing = PowerGrasp.isPackingNewArchive(app);
            source = (FileConnection) Connector.open(sourceUrl, Connector.READ);
            String name = source.getName();

            ProgressCanvas progress = new ProgressCanvas(packing ? "Идет запаковка" : "Идет распаковка", PowerGrasp.getDisplay(app), app, 1);
            if (packing) {
                PowerGrasp.setPackProgress(app, progress);
            } else {
                PowerGrasp.setUnpackProgress(app, progress);
            }
            PowerGrasp.getDisplay(app).setCurrent(progress);
            listener.onEntry(name, packing ? 2 : 0);

            // gzip adds .gz to the name, gunzip takes it away
            target = (FileConnection) Connector.open(folderUrl + (packing ? name + ".gz" : name.substring(0, name.length() - ".gz".length())));
            if (target.exists()) {
                target.delete();
            }
            target.create();
            if (packing) {
                PowerGrasp.gzipFile(app, source, target);
            } else {
                PowerGrasp.gunzipFile(source, target);
            }
            done = true;

            if (PowerGrasp.isPaused(app)) {
                PowerGrasp.playAlertSound(app);
            }
            PowerGrasp.goToMainMenu(app);
        } catch (Exception e) {
            PowerGrasp.reportErrorAndReturn(app, e);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (target != null) {
                    // An unfinished file is not left behind
                    if (!done && target.exists()) {
                        target.delete();
                    }
                    target.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
