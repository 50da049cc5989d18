package unnamed;

/**
 * Opens the browser's freshly read list from the middle outwards.
 */
final class RefreshThread extends Thread {

	private final FileBrowser browser;

	RefreshThread(FileBrowser browser) {
		this.browser = browser;
	}

	public final void run() {
		while (FileBrowser.scrollXOf(browser) > 0) {
			FileBrowser.shrinkScrollX(browser);
			browser.repaint();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		browser.repaint();
	}
}
