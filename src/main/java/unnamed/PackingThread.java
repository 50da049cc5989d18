package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Saves the archive with its changes; for tar.gz the saved tar is then gzipped
 */
public final class PackingThread extends Thread {

    private final PowerGrasp app;
    private final boolean toGzip;
    private final ProgressListener listener;

    public PackingThread(PowerGrasp app, boolean toGzip, ProgressListener listener) {
        this.app = app;
        this.toGzip = toGzip;
        this.listener = listener;
    }

    public final void run() {
        try {
            ArchiveBase archive = PowerGrasp.getArchive(app);
            String gzipPath = PowerGrasp.getGzipOutputPath(app);
            if (toGzip && archive.getArchivePath() == null) {
                // A new tar.gz: the tar is written to a temp file first
                String name = PowerGrasp.getArchiveName(app);
                FileConnection tar = PowerGrasp.getTempFiles(app).createFile(name.substring(0, name.length() - ".gz".length()));
                archive.setOutputPath(tar.getURL());
                tar.close();
            }
            archive.finishWriting();

            if (toGzip) {
                FileConnection source = (FileConnection) Connector.open(archive.getArchivePath(), Connector.READ);
                FileConnection target = null;
                try {
                    target = (FileConnection) Connector.open(gzipPath);
                    if (target.exists()) {
                        target.delete();
                    }
                    target.create();
                    listener.onEntry(target.getName(), 4);
                    PowerGrasp.gzipFile(app, source, target);
                } finally {
                    source.close();
                    if (target != null) {
                        target.close();
                    }
                }
            }
            if (PowerGrasp.isPaused(app)) {
                PowerGrasp.playAlertSound(app);
            }
            PowerGrasp.resumeAfterPack(app);
            if (toGzip) {
                // the tar.gz archive has been closed: its temp tar goes
                new TempFolderCleaner(app).run();
            }
        } catch (Exception e) {
            PowerGrasp.reportErrorAndReturn(app, e);
        }
    }
}
