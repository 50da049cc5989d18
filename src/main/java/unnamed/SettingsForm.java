package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings form (Настройки): the temp folder (picked in a folder browser) and the settings PowerGrasp
 * applies. Record 1 holds the settings below, record 2 the temp folder (TempFolderForm).
 */
public final class SettingsForm extends TempFolderForm implements BackListener {

	private static final String[] CHARSETS = { "UTF-8", "windows-1251" };

	// option indexes in optionsChoice
	private static final int FAST = 0, CENTRAL_DIRECTORY = 1, REFRESH = 2, BUTTON_BAR = 3, GIF_VIDEO = 4;

	private int compressionLevel, colorIndex, charsetIndex;
	private boolean[] options = new boolean[5];

	private Gauge levelGauge = new Gauge("Степень сжатия (0-9)", true, 9, 9);
	private ChoiceGroup optionsChoice = new ChoiceGroup("Параметры", Choice.MULTIPLE, new String[] {
			"Быстрое сжатие", "Требовать центральный каталог ZIP", "Обновлять папку при выходе",
			"Анимация панели кнопок", "GIF как видео" }, null);
	private ChoiceGroup colorChoice = new ChoiceGroup("Цветовая схема", Choice.EXCLUSIVE,
			new String[] { "Синяя", "Зелёная", "Красная", "Серая" }, null);
	private ChoiceGroup charsetChoice = new ChoiceGroup("Кодировка текстовых файлов", Choice.EXCLUSIVE, CHARSETS, null);

	public SettingsForm(Display display, Displayable returnTo) throws RecordStoreException {
		super("Настройки", display, returnTo, "Settings");
		folderBrowser = new FileBrowser("Папка врем. файлов", FileAccessImpl.getInstance(), this, display);
		append(levelGauge);
		append(optionsChoice);
		append(colorChoice);
		append(charsetChoice);
		if (!loadSettings()) {
			setDefaults();
			// the defaults apply even where they can't be stored
			try { saveSettings(); }
			catch (RecordStoreException e) { e.printStackTrace(); Logger.getInstance().error(e.toString()); }
		}
	}

	public final int compressionLevel() { return compressionLevel; }
	public final boolean fastCompression() { return options[FAST]; }
	public final boolean requireCentralDirectory() { return options[CENTRAL_DIRECTORY]; }
	public final String tempFolder() { return folderPath; }
	public final String preferredCharset() { return CHARSETS[charsetIndex]; }
	public final int colorIndex() { return colorIndex; }
	public final boolean refreshOnExit() { return options[REFRESH]; }
	public final boolean buttonBarVisible() { return options[BUTTON_BAR]; }
	public final boolean isGifVideoEnabled() { return options[GIF_VIDEO]; }

	public void setDefaults() {
		setDefaultPath();
		compressionLevel = 9;
		colorIndex = 0;
		charsetIndex = 0;
		options = new boolean[] { false, false, true, true, false };
	}

	public void refreshView() {
		showFolderPath();
		levelGauge.setValue(compressionLevel);
		optionsChoice.setSelectedFlags(options);
		colorChoice.setSelectedIndex(colorIndex, true);
		charsetChoice.setSelectedIndex(charsetIndex, true);
	}

	public void readFields() {
		storeFolderPath();
		compressionLevel = levelGauge.getValue();
		optionsChoice.getSelectedFlags(options);
		colorIndex = colorChoice.getSelectedIndex();
		charsetIndex = charsetChoice.getSelectedIndex();
	}

	public void applySettings(byte[] bin) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin));
			compressionLevel = in.readByte();
			for (int i = 0; i < options.length; i++) options[i] = in.readBoolean();
			colorIndex = in.readByte();
			charsetIndex = in.readByte();
			in.close();
		} catch (IOException e) { throw new IllegalArgumentException("Bad settings record: " + e); }
	}

	public byte[] serializeSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(compressionLevel);
			for (int i = 0; i < options.length; i++) out.writeBoolean(options[i]);
			out.writeByte(colorIndex);
			out.writeByte(charsetIndex);
			out.close();
		} catch (IOException e) { Logger.getInstance().error(e.toString()); e.printStackTrace(); }
		return bytes.toByteArray();
	}

	/** Back from the folder browser. */
	public void onBack(Displayable browser) {
		display.setCurrent(this);
	}

	/** The folder browser's Выбрать папку / Выбрать текущую: the picked folder (refused at a drive's root). */
	public void onCommand(Displayable browser, Command command, String[] paths) {
		if (command == FileBrowser.cmdSelectFolder || command == FileBrowser.cmdSelectCurrent) {
			setPath(((FileBrowser) browser).getSelectedPath());
		}
	}
}
