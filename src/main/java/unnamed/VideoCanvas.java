/*
 * Full-screen canvas that plays a file through a Mobile Media API Player using the GIF content
 * type and shows it as direct video centered on a filled background. Failures while creating or
 * preparing the player come back as FileViewingException. Pressing key 5 or one of the listed
 * device key codes closes the player and hands control back through the listener's onBack.
 */
package unnamed;

import com.norvovik.powergrasp.FileViewingException;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends Canvas
{

    private Player player;
    public final static ArchiveType gifFormat = 
        new ArchiveType("gif", new String[] { "gif" }, "image/gif");
    private BackListener listener;
    
    private final int screenWidth, screenHeight;

    public VideoCanvas(BackListener listener)
    {
        setFullScreenMode(true);
        // Measured after switching to full screen, so centering uses the whole display.
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.listener = listener;
    }

    protected final void paint(Graphics g)
    {
        // Covers the canvas with the current color, and the video control draws the picture over
        // it.
        g.fillRect(0, 0, getWidth(), getHeight());
    }


    public final void playFile(FileConnection file)
    {
        // Any earlier player is released so only one plays at a time.
        closePlayer();
        InputStream in = null;
        try
        {
            in = file.openInputStream();

            player = Manager.createPlayer(in, gifFormat.description);
            if (player == null) // MicroEmulator answers null where it has no player
                throw new FileViewingException();
            player.realize();
            
            VideoControl vc;
            if ((vc = (VideoControl)player.getControl("VideoControl")) == null)
            {
                // Closed before throwing so a realized player without video output is not kept.
                closePlayer();
                throw new FileViewingException();
            }
            vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            vc.setVisible(true);
            // Centers the source, e.g. a screen 240 wide and a video 100 wide give x 70, while a
            // video larger than the screen gets a negative offset.
            vc.setDisplayLocation((screenWidth - vc.getSourceWidth()) / 2, 
                                  (screenHeight - vc.getSourceHeight()) / 2);
            player.start();
        }
        catch (MediaException me)
        {
            throw new FileViewingException(me);
        }
        catch (IOException ioe)
        {
            throw new FileViewingException(ioe);
        }
        finally
        {
            try
            {
                // The stream is closed whether or not playback started, and a failing close is
                // only printed.
                if (in != null) in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    protected final void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);

        switch (keyCode)
        {
        case KEY_NUM5:
        case -5:
        case -6:
        case -7:
            // The player is released before the listener switches screens.
            closePlayer();
            listener.onBack(this);
            break;

        default:
        }
    }


    private void closePlayer()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
    
    
    protected final void showNotify()
    {
        // Full screen mode is set again each time the canvas is shown.
        setFullScreenMode(true);
    }
}
