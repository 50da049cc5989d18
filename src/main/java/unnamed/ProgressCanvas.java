/*
 * Full-screen progress display showing the current file, its index out of the total and a byte
 * count in KiB. Callers invoke setOperation once per file, which resets the byte counters, then
 * setProgress as bytes flow; paint skips each section whose count is -1. A back listener, if set,
 * gets one FIRE press.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressCanvas extends ComboCanvas {

	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int totalFiles = -1, processedFiles = 0;
	private String label = null, detailText;
	public long processedBytes = 0, totalBytes = -1;
	BackListener backListener;

	public ProgressCanvas(String title, Display display, PauseListener host, int totalFiles) {
		super(title, display, host);
		this.totalFiles = totalFiles;

		this.setFullScreenMode(true);
		this.width = getWidth();
		this.height = getHeight();
	}

	/**
	 * Sets title of currently processed file, counts it as processed and updates display.
	 * 
	 * @param fileName
	 *            name of file or folder which is processed
	 * @param operationNumber
	 *            defines text to be placed near the filename (copying, adding, moving or processing)
	 */
	public final void setOperation(String fileName, int operationNumber) {
		// Counted before painting, so the first file shows as 1/N.
		processedFiles++;
		switch (operationNumber) {
		case 1: {
			label = "Копирование: ";
			break;
		}
		case 2: {
			label = "Добавление: ";
			break;
		}
		case 3: {
			label = "Перемещение: ";
			break;
		}
		default: {
			label = "Обработка: ";
		}
		}
		try {
			// Fits the name to the width less a 5-pixel margin; on failure the previous file's
			// text stays.
			detailText = PathUtil.truncateText(fileName, smallFont, this.width - 5);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Processed string (maxWidth - " + (this.width - 5) + "):" + fileName);
		}
		// A totalBytes of -1 hides the byte line until setProgress reports a size for this file.
		this.processedBytes = 0;
		this.totalBytes = -1;
		this.repaint();
		this.serviceRepaints();
	}

	public final void setProgress(long processedBytes, long totalBytes) {
		this.processedBytes = processedBytes;
		this.totalBytes = totalBytes;
		this.repaint();
	}

	protected final void paint(Graphics g) {
		super.paint(g);

		if (totalFiles != -1) {
			g.setFont(titleFont);
			if (totalFiles != 1) {
				g.drawString("Обраб. файл: " + processedFiles + "/" + totalFiles, 5, 2 * titleFont.getHeight(), 0);
			}
			if (detailText != null) {
				g.drawString(label, 5, 4 * titleFont.getHeight(), 0);
				g.setFont(smallFont);
				g.drawString(detailText, 5, 5 * titleFont.getHeight(), 0);
			}
		}
		if (totalBytes != -1) {
			g.setFont(hintFont);
			// Integer division truncates, so 1500 of 4096 bytes shows as 1/4 KiB; the line moves
			// to row 2 when totalFiles is -1.
			g.drawString("Обработано: " + (processedBytes / 1024) + "/" + (totalBytes / 1024) + " КиБ", 5, (totalFiles == -1 ? 2 : 6) * titleFont.getHeight(), 0);
		}

		if (backListener != null) {
			g.setFont(titleFont);
			g.drawString("Нажмите 5, чтобы вернуться назад", 5, 8 * titleFont.getHeight(), 0);
		}
	}

	protected final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (getGameAction(keyCode) == FIRE) {
			if (backListener != null) {
				backListener.onBack(this);
				// Cleared so repeated FIRE presses call onBack only once.
				backListener = null;
			}
		}
	}
}
