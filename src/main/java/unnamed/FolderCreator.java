package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FolderCreator extends Thread {

	private final ArchiveDialogController browser;
	private final String folderName;

	FolderCreator(final ArchiveDialogController browser, final String folderName) {
		this.browser = browser;
		this.folderName = folderName;
	}

	public final void run() {
		try {
			browser.previousScreen.createFolder(browser.inputText, folderName);
			browser.owner.repaintAll();
		} catch (final IOException e) {
			System.err.println("New folder couldn't be created");
			e.printStackTrace();
			browser.display.setCurrent(new Alert("Ошибка", e.toString(), null, AlertType.ERROR), browser.returnScreen);
		}
	}
}
