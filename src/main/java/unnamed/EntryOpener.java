/*
 * Extracts one archive entry into a temporary file on a background thread and shows it in a
 * fitting viewer. The entry is written out and the stream closed first. Plain text then goes to
 * the info screen, and a GIF goes to a VideoCanvas when GIF video is enabled in settings.
 * Everything else, including a GIF that failed as video, goes to the entry viewer. The displayed
 * flag records whether any screen took the file: the connection is always closed at the end, and
 * cleanup is triggered only when nothing was displayed.
 */
package unnamed;

import com.norvovik.powergrasp.FileViewingException;
import com.norvovik.powergrasp.PowerGrasp;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

final public class EntryOpener extends Thread
{
    private final String entryPath;

    /**
     * Passed only to VideoCanvas, while app serves every other lookup.
     */
    private final PowerGrasp owner;
    private final PowerGrasp app;

    public EntryOpener (final PowerGrasp app, final String entryPath, final PowerGrasp owner)
    {
        this.app = app;
        this.entryPath = entryPath;
        this.owner = owner;
    }

    public final void run()
    {
        FileConnection connection = null;
        boolean displayed = false;

        try
        {
            try
            {
                final String fileName = PathUtil.getFileName(this.entryPath);
                // The temporary file takes only the entry's last path segment as its name.
                connection = PowerGrasp.getTempFiles(app).createFile(fileName);
                BufferedOutput out = null;

                try
                {
                    out = new BufferedOutput(connection.openOutputStream());
                    PowerGrasp.getArchive(app).writeEntry(this.entryPath, out);
                }
                finally
                {
                    // out stays null if opening the stream threw, so only a stream that was
                    // actually created is closed.
                    if (out != null)
                    {
                        // Closing here, before any viewer is chosen, happens even when writeEntry
                        // throws.
                        out.close();
                    }
                }

                if (PowerGrasp.getPlainTextType(app).matches(fileName))
                {
                    PowerGrasp.loadTextFile(app, fileName, connection);
                    PowerGrasp.getDisplay(app).setCurrent(PowerGrasp.getInfoScreen(app));
                    displayed = true;
                }
                else if (PowerGrasp.getSettingsForm(app).isGifVideoEnabled() && VideoCanvas.gifFormat.matches(fileName))
                {
                    VideoCanvas videoCanvas = new VideoCanvas(owner);
                    try
                    {
                        videoCanvas.playFile(connection);

                        PowerGrasp.getDisplay(app).setCurrent(videoCanvas);
                        displayed = true;
                    }
                    catch (final FileViewingException e)
                    {
                        PowerGrasp.getLogger(app).error("Opening GIF as video failed");
                        // displayed stays false, so the generic viewer below still tries to open
                        // the GIF.
                        PowerGrasp.getDisplay(app).setCurrent(PowerGrasp.getEntryViewer(app));
                    }
                }
                // Reached when neither text nor video applied, or when video playback failed.
                if (!displayed)
                {
                    try
                    {
                        PowerGrasp.getEntryViewer(app).openFile(fileName, connection);
                        displayed = true;
                    }
                    catch (final FileViewingException e)
                    {
                        e.cause.printStackTrace();
                        PowerGrasp.getLogger(app).error(e.getMessage());
                        PowerGrasp.getErrorAlert(app).setString(e.getMessage());

                        // The alert is shown first, then the display falls back to the archive
                        // screen; displayed stays false, so cleanup runs.
                        PowerGrasp.getDisplay(app).setCurrent
                        (
                            PowerGrasp.getErrorAlert(app),
                            PowerGrasp.getArchiveScreen(app)
                        );
                    }
                    catch (final OutOfMemoryError e)
                    {
                        // Caught separately because OutOfMemoryError is not an Exception and would
                        // otherwise escape the outer catch.
                        e.printStackTrace();

                        final String message = "Недостаточно памяти для открытия файла";
                        PowerGrasp.getLogger(app).error(message);

                        PowerGrasp.getErrorAlert(app).setString(message);
                        PowerGrasp.getDisplay(app).setCurrent(PowerGrasp.getErrorAlert(app), PowerGrasp.getArchiveScreen(app));
                    }
                }
            }
            catch (final Exception e)
            {
                // Other failures from extraction or the text and video paths land here and are
                // shown over the archive screen.
                PowerGrasp.showErrorOn(app, e, PowerGrasp.getArchiveScreen(app));
            }
        }
        finally
        {
            if (null != connection)
            {
                try
                {
                    connection.close();
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (!displayed)
            {
                PowerGrasp.triggerCleanup(app);
            }
        }
    }
}
