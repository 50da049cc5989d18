package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * <code>CommandListener</code> of the file name input box.
 * On OK it starts creating a folder with the entered name, then the {@link Display} returns to the return screen
 */
public final class NewFolderController implements CommandListener {

	FileBrowser browser;
	Display display;
	FileSystem fileSystem;
	FileNameBox nameBox = new FileNameBox(this);

	String folderPath;
	Displayable returnScreen;

	public NewFolderController(FileBrowser browser, Display display, FileSystem fileSystem) {
		
		this.browser = browser;
		this.display = display;
		this.fileSystem = fileSystem;
	}

	public final void commandAction(Command command, Displayable displayable) {

		if (displayable == this.nameBox) {

			if (command == FileNameBox.OK_COMMAND) {

				String text;
				if ((text = this.nameBox.getFileName()) == null) return;
				new FolderCreator(this, text).start();
			}

			this.display.setCurrent(this.returnScreen);
		}
	}
}
