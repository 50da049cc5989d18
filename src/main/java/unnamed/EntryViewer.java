package unnamed;

import com.norvovik.powergrasp.FileViewingException;
import com.norvovik.powergrasp.ImageResizer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The viewer of an opened entry: shows a picture, scaled down to the screen
 * when larger, or plays a sound with a progress bar.
 */
public final class EntryViewer extends Canvas {

	/**
	 * Extensions of the files the viewer opens.
	 */
	public static final String[] viewableExtensions = {".png", ".jpg", ".jpeg", ".gif", ".wav", ".mid", ".midi"};

	/**
	 * Content types of {@link #viewableExtensions}; images are decoded, the rest played.
	 */
	private static final String[] contentTypes = {"image/png", "image/jpeg", "image/jpeg", "image/gif", "audio/x-wav",
		"audio/midi", "audio/midi"};

	private final ImageTransform resizer = new ImageResizer();

	private BackListener listener;

	private String title;

	private Image image;

	private Player player;

	private int progress;

	private final int progressWidth;

	private long mediaDuration;

	public EntryViewer() {
		setFullScreenMode(true);
		progressWidth = getWidth() - 20;
	}

	public final void setListener(final BackListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the picture or plays the sound in the file.
	 *
	 * @param name file name, its extension tells the type.
	 * @param file the file.
	 * @throws FileViewingException if the file's type is unknown or it can't be read or played.
	 */
	public final void openFile(final String name, final FileConnection file) throws FileViewingException {
		int type = viewableExtensions.length - 1;
		while (type >= 0 && !name.toLowerCase().endsWith(viewableExtensions[type])) {
			type--;
		}
		if (type < 0) {
			throw new FileViewingException(new MediaException("Неизвестный тип файла: " + name));
		}
		InputStream in = null;
		try {
			in = file.openInputStream();
			if (contentTypes[type].startsWith("image/")) {
				showImage(Image.createImage(in));
			} else {
				play(in, contentTypes[type]);
			}
		} catch (final IOException e) {
			throw new FileViewingException(e);
		} catch (final MediaException e) {
			// a player that can't play is let go
			if (player != null) {
				player.close();
				player = null;
			}
			throw new FileViewingException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		title = name;
		repaint();
	}

	private void showImage(Image picture) {
		int width = getWidth();
		int height = getHeight();
		if (picture.getWidth() > width || picture.getHeight() > height) {
			// fit into the screen, keeping the proportions
			if (picture.getWidth() * height > picture.getHeight() * width) {
				height = picture.getHeight() * width / picture.getWidth();
			} else {
				width = picture.getWidth() * height / picture.getHeight();
			}
			final Image scaled = resizer.resize(picture, width, height);
			if (scaled != null) {
				picture = scaled;
			}
		}
		image = picture;
	}

	private void play(final InputStream in, final String contentType) throws IOException, MediaException {
		player = Manager.createPlayer(in, contentType);
		if (player == null) {
			// MicroEmulator answers null where it has no player
			throw new MediaException("Нет проигрывателя для " + contentType);
		}
		player.realize();
		player.prefetch();
		mediaDuration = player.getDuration();
		progress = 0;
		player.start();
		if (mediaDuration > 0) {
			new ProgressUpdater(this).start();
		}
	}

	protected final void paint(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else if (title != null) {
			final int x = (getWidth() - progressWidth) / 2;
			final int y = getHeight() / 2;
			g.setColor(0xffffff);
			g.drawString(title, getWidth() / 2, y - 4, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawRect(x, y, progressWidth, 6);
			g.fillRect(x, y, progress, 6);
		}
	}

	protected final void keyPressed(final int keyCode) {
		switch (keyCode) {
		case KEY_NUM5:
		case -5:
		case -6:
		case -7:
			if (player != null) {
				player.close();
				player = null;
			}
			image = null;
			title = null;
			listener.onBack(this);
			break;
		default:
		}
	}

	static Player getPlayer(final EntryViewer screen) {
		return screen.player;
	}

	static void setProgress(final EntryViewer screen, final int progress) {
		screen.progress = progress;
	}

	static int getProgressWidth(final EntryViewer screen) {
		return screen.progressWidth;
	}

	static long getMediaDuration(final EntryViewer screen) {
		return screen.mediaDuration;
	}

	/**
	 * Called by the progress updater when the player is gone: the bar returns to the start.
	 */
	static void onPlaybackEnded(final EntryViewer screen) {
		screen.progress = 0;
		screen.repaint();
	}
}
