/*
 * Opens an archive on a background thread and installs it in the application's archive screen. run
 * takes the URL and titles the screen with the URL's last path segment. For a tar.gz it first
 * gunzips into a temporary file, and that file's URL replaces the original, so the later type
 * checks see a plain tar. It then opens the matching ZIP, RAR or TAR reader, hands it to the
 * screen, refreshes commands, attaches the archive and shows the screen. Any exception is reported
 * over the file browser instead.
 */
package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final public class ArchiveLoader extends Thread
{
    private final String archiveUrl;
    private final PowerGrasp app;

    public ArchiveLoader (final PowerGrasp application, final String archiveUrl)
    {
        this.app = application;
        this.archiveUrl = archiveUrl;
    }

    public final void run()
    {
        try
        {
            String url = this.archiveUrl;

            final String name = url.substring(url.lastIndexOf('/') + 1);
            PowerGrasp.getArchiveScreen(app).setTitle(name);

            PowerGrasp.getLogger(app).info("Opening archive: " + url);

            if (PowerGrasp.getTarGzType().matches(url))
            {
                PowerGrasp.enableCompression(app);

                PowerGrasp.setArchiveName(app, PathUtil.getFileName(PowerGrasp.getGzipOutputPath(app)));
                PowerGrasp.getLogger(app).fine("Original archive name: " + PowerGrasp.getArchiveName(app));

                final FileConnection tarGzFile = (FileConnection) Connector.open(url);
                // The temporary tar file is named after the archive name with its last three
                // characters, the ".gz" suffix, cut off.
                final FileConnection tarFile = PowerGrasp.getTempFiles(app).createFile(PowerGrasp.getArchiveName(app).substring(0, PowerGrasp.getArchiveName(app).length() - ".gz".length()));

                try
                {
                    PowerGrasp.gunzipFile(tarGzFile, tarFile);

                    // Rebinding url lets the dispatch below treat the unpacked file as a tar.
                    url = tarFile.getURL();
                }
                finally
                {
                    // Both connections are closed even when gunzip fails, and that failure still
                    // reaches the outer catch.
                    tarGzFile.close();
                    tarFile.close();
                }
            }
            if (PowerGrasp.getZipType().matches(url))
            {
                PowerGrasp.setArchive(app, ZipArchive.open(url));
            }
            else if (PowerGrasp.getRarType().matches(url))
            {
                PowerGrasp.setArchive(app, RarArchive.open(url));
            }
            else if (PowerGrasp.getTarType().matches(url))
            {
                PowerGrasp.setArchive(app, TarArchive.open(url));
            }
            else
            {
                throw new IllegalStateException("Attempt to open unsupported archive type (" + url + ")");
            }

            PowerGrasp.getArchiveScreen(app).setFileSystem(PowerGrasp.getArchive(app));
            PowerGrasp.refreshCommands(app);
            PowerGrasp.attachArchive(app);
 
            app.resumeRequest();
            PowerGrasp.getDisplay(app).setCurrent(PowerGrasp.getArchiveScreen(app));
        }
        catch (final Exception e)
        {
            PowerGrasp.showErrorOn(app, e, PowerGrasp.getFileBrowser(app));
        }
    }
}
