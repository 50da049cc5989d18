package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * <code>CommandListener</code> of the file name input box.
 * On OK it starts the operation with the entered name, then the {@link Display} returns to the return screen
 */
public final class ArchiveDialogController implements CommandListener {

	FileBrowser owner;
	Display display;
	FileSystem previousScreen;
	FileNameBox inputBox = new FileNameBox(this);

	String inputText;
	Displayable returnScreen;

	public ArchiveDialogController(FileBrowser previousScreen, Display display, FileSystem owner) {
		
		this.owner = previousScreen;
		this.display = display;
		this.previousScreen = owner;
	}

	public final void commandAction(Command command, Displayable displayable) {

		if (displayable == this.inputBox) {

			if (command == FileNameBox.OK_COMMAND) {

				String text;
				if ((text = this.inputBox.getFileName()) == null) return;
				new FolderCreator(this, text).start();
			}

			this.display.setCurrent(this.returnScreen);
		}
	}
}
