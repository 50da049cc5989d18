package unnamed;

import java.io.IOException;

final class FolderCreator extends Thread {

	private final ArchiveDialogController browser;
	private final String folderName;

	FolderCreator(final ArchiveDialogController browser, final String folderName) {
		this.browser = browser;
		this.folderName = folderName;
	}

	public final void run() {
		try {
			browser.previousScreen.store(browser.inputText, folderName);
			browser.owner.repaintAll();
		} catch (final IOException e) {
			System.err.println("New folder couldn't be created");
			e.printStackTrace();
		}
	}
}
