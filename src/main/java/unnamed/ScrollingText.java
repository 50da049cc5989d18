package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text panel shown over a canvas until any key scrolls it back; its height follows the text.
 */
final class ScrollingText {

	static final int UNLIMITED_HEIGHT = -1;

	private final Canvas canvas;
	private final int width;
	private final Font font;
	private String[] lines = new String[0];
	private volatile boolean scrolling;

	ScrollingText(Canvas canvas, int width, int maxHeight, Font font) {
		this.canvas = canvas;
		this.width = width;
		this.font = font;
	}

	final void setText(String text) {
		lines = new String[PathUtil.countChar(text, '\n') + 1];
		for (int i = 0, pos = 0; i < lines.length; i++) {
			int nl = text.indexOf('\n', pos);
			lines[i] = text.substring(pos, nl == -1 ? text.length() : nl);
			pos = nl + 1;
		}
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return lines.length * font.getHeight() + 8;
	}

	final Font getFont() {
		return font;
	}

	final boolean isScrolling() {
		return scrolling;
	}

	final void start() {
		scrolling = true;
		canvas.repaint();
	}

	final void scrollBack() {
		scrolling = false;
		canvas.repaint();
	}

	final void paint(Graphics g, int x, int y) {
		int height = getHeight();
		g.setColor(0);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(Theme.lineColor);
		g.drawRoundRect(x, y, width, height, 8, 8);
		g.setColor(Theme.textColor);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x + 4, y + 4 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
