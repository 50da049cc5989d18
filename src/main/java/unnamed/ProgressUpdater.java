/*
 * Polls the viewer's player every 100 ms while it exists and is not closed, setting progress to
 * width times media time over duration, then reports that playback ended.
 */
package unnamed;

import javax.microedition.media.Player;

final class ProgressUpdater extends Thread {

	private final EntryViewer screen;

	ProgressUpdater(final EntryViewer screen) {
		this.screen = screen;
	}

	public final void run() {
		while (EntryViewer.getPlayer(this.screen) != null && EntryViewer.getPlayer(this.screen).getState() != Player.CLOSED) {
			final long position = EntryViewer.getPlayer(this.screen).getMediaTime();
			// Multiplying before dividing keeps precision: width 200 at a quarter of the duration
			// gives 50.
			EntryViewer.setProgress(this.screen, (int) (EntryViewer.getProgressWidth(this.screen) * position / EntryViewer.getMediaDuration(this.screen)));
			this.screen.repaint();
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		EntryViewer.onPlaybackEnded(this.screen);
	}
}
