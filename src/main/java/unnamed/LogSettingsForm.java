/*
 * Lets the user choose the logger level and the log file path, open a log console, and save the
 * log. refreshView copies the logger level and logPath into the widgets, and readFields copies the
 * widgets back. serializeSettings writes the path and then the level as bytes, and applySettings
 * reads them back in that same order. Menu commands and the item buttons go through the same
 * handler.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LogSettingsForm extends BaseScreen implements ItemCommandListener {

	/**
	 * The selected level is stored on this shared logger instance, not on the form.
	 */
	private Logger logger = Logger.getInstance();
	private String logPath;
	private final String defaultLogPath;

	/**
	 * The index order maps to logger levels -1, 0, 1 and 2, which refreshView and readFields
	 * translate by adding or subtracting one.
	 */
	private ChoiceGroup levelChoice = new ChoiceGroup("Уровень", Choice.EXCLUSIVE, new String [] { "Выкл.", "ERROR", "INFO", "FINE" }, null);
	TextField pathField = new TextField("Путь сохранения лога", null, 100, TextField.URL);
	private StringItem saveItem = new StringItem(null, "Сохр. лог", Item.BUTTON);
	private StringItem viewItem = new StringItem(null, "Просмотр лога", Item.BUTTON);

	Alert savedAlert = new Alert("Готово", "Лог успешно сохранен", null, AlertType.INFO);
	private Command selectCommand = new Command("Выбрать", Command.ITEM, 0);
	private Command backCommand = new Command("Назад", Command.BACK, 0);
	private Command viewCommand = new Command("Просмотр лога", Command.SCREEN, 1);
	private Command saveLogCommand = new Command("Сохр. лог", Command.SCREEN, 2);

	public LogSettingsForm(Display display, Displayable previousScreen, String defaultLogPath) {

		super("Настройки лога", display, previousScreen, "LoggingSettings");
		this.defaultLogPath = defaultLogPath;
		// Both buttons share selectCommand, so commandAction(Command, Item) tells them apart by
		// item, not by command.
		this.viewItem.setDefaultCommand(this.selectCommand);
		this.viewItem.setItemCommandListener(this);
		this.saveItem.setDefaultCommand(this.selectCommand);
		this.saveItem.setItemCommandListener(this);

		this.append(this.levelChoice);
		this.append(this.viewItem);
		this.append(this.pathField);
		this.append(this.saveItem);
		this.addCommand(this.viewCommand);
		this.addCommand(this.saveLogCommand);

		// Called last, once every item and command has been added.
		this.load();
	}

	/**
	 *  Sets the log path to its default state
	 */
	public final void setDefaults() {

		// A null default falls back to a fixed path on drive c.
		this.logPath = (this.defaultLogPath == null) ? "file:///c:/other/appliaction.log" : this.defaultLogPath;
	}

	public final void refreshView() {

		// The choice index is the logging level shifted by one (level -1 is "off")
		int selectedIndex = 0;
		// Any level outside -1 to 2 leaves the index at 0 and is shown as off.
		switch (this.logger.getLevel()) {

		case -1 : selectedIndex = 0; break;
		case 0 : selectedIndex = 1; break;
		case 1 : selectedIndex = 2; break;
		case 2 : selectedIndex = 3; break;
		}
		this.levelChoice.setSelectedIndex(selectedIndex, true);
		this.pathField.setString(this.logPath);
	}

	public final void readFields() {

		// The logging level is the choice index shifted by one
		switch (this.levelChoice.getSelectedIndex()) {
		
		case 0 : this.logger.setLevel(-1); break;
		case 1 : this.logger.setLevel(0); break;
		case 2 : this.logger.setLevel(1); break;
		case 3 : this.logger.setLevel(2); break;
		}

		// The path is taken exactly as typed, with no check.
		this.logPath = this.pathField.getString();
	}

	public final void applySettings(byte[] data) {

		try {

			// The byte layout is a writeUTF string followed by one level byte, as
			// serializeSettings produces.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			this.logPath = dis.readUTF();
			// readByte sign-extends, so level -1, written as 0xFF, reads back as -1.
			Logger.getInstance().setLevel(dis.readByte());

			// If the level byte is missing, logPath has already been replaced while the level
			// stays unchanged.
			dis.close();
		} catch (IOException e) { Logger.getInstance().error(e.getMessage()); e.printStackTrace(); }
	}

	public final byte[] serializeSettings() {

		byte[] data = null;

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeUTF(this.logPath);
			dos.writeByte(Logger.getInstance().getLevel());

			dos.close();
			baos.close();
			// ByteArrayOutputStream keeps its bytes after close, so reading them here is valid.
			data = baos.toByteArray();
		} catch (IOException e) { Logger.getInstance().error(e.getMessage()); e.printStackTrace(); }

		// Null when writing failed.
		return data;
	}

	public final void commandAction(Command command, Item item) {

		if (item == this.viewItem) {

			// A fresh console is built on each view and handed to the logger.
			LogConsole console = new LogConsole("Консоль");
			console.addCommand(this.backCommand);
			// The form listens to the console, so its back command reaches the Displayable handler
			// below.
			console.setCommandListener(this);

			Logger.getInstance().setConsole(console);
			this.display.setCurrent(console);
		} else if (item == this.saveItem) {

			// The log is saved on a thread of its own, which shows the outcome: the event thread goes on
			new LogSaveThread(this, this).start();

			return;
		}
	}

	public final void commandAction(Command command, Displayable displayable) {

		if (displayable instanceof LogConsole && command == this.backCommand) {

			this.display.setCurrent(this);
			return;
		}
		if (command == this.viewCommand || command == this.saveLogCommand) {

			// Menu commands reuse the button path by passing the matching item.
			this.commandAction(command, (command == this.viewCommand) ? this.viewItem : this.saveItem);
			return;
		}

		// Any other command falls through to BaseScreen handling.
		super.commandAction(command, displayable);
	}

	static Display getDisplay(LogSettingsForm form) { return form.display; }
}
