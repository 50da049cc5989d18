package unnamed;

import javax.microedition.media.Player;

final class ProgressUpdater extends Thread {

	private final SettingsScreen screen;

	ProgressUpdater(final SettingsScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		while (SettingsScreen.getPlayer(this.screen) != null && SettingsScreen.getPlayer(this.screen).getState() != Player.CLOSED) {
			final long position = SettingsScreen.getPlayer(this.screen).getMediaTime();
			SettingsScreen.setProgress(this.screen, (int) (SettingsScreen.getProgressWidth(this.screen) * position / SettingsScreen.getMediaDuration(this.screen)));
			this.screen.repaint();
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		SettingsScreen.onPlaybackEnded(this.screen);
	}
}
