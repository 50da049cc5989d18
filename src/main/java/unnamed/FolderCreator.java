/*
 * Creates a folder on a background thread using the controller's file system and folder path, then
 * repaints the browser; on an IOException it logs the error and shows an error alert that returns
 * to the controller's return screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FolderCreator extends Thread {

	private final NewFolderController controller;
	private final String folderName;

	FolderCreator(final NewFolderController controller, final String folderName) {
		this.controller = controller;
		this.folderName = folderName;
	}

	public final void run() {
		try {
			controller.fileSystem.createFolder(controller.folderPath, folderName);
			controller.browser.repaintAll();
		} catch (final IOException e) {
			System.err.println("New folder couldn't be created");
			e.printStackTrace();
			controller.display.setCurrent(new Alert("Ошибка", e.toString(), null, AlertType.ERROR), controller.returnScreen);
		}
	}
}
