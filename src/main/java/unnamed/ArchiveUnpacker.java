package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

/**
 * Extracts the items selected in the archive screen into a folder of the phone
 */
public final class ArchiveUnpacker extends Thread {

    private final PowerGrasp app;
    private final String folderUrl;
    private final ProgressListener listener;

    /**
     * @param folderUrl URL of the target folder (ends with a slash)
     */
    public ArchiveUnpacker(PowerGrasp app, String folderUrl, ProgressListener listener) {
        this.app = app;
        this.folderUrl = folderUrl;
        this.listener = listener;
    }

    public final void run() {
        try {
            // The items come out relative to the folder shown in the archive screen
            PowerGrasp.getArchive(app).extract(PowerGrasp.getSelectedItems(app), folderUrl,
                    PowerGrasp.getArchiveScreen(app).getPath(), listener);
            PowerGrasp.clearSelectedItems(app);
            if (PowerGrasp.isPaused(app)) {
                PowerGrasp.playAlertSound(app);
            }
            PowerGrasp.getDisplay(app).setCurrent(PowerGrasp.getArchiveScreen(app));
        } catch (Exception e) {
            PowerGrasp.showErrorOn(app, e, PowerGrasp.getArchiveScreen(app));
        }
    }
}
