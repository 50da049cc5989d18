package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that displays scrollable text.
 * All lines of text (separated by <code>\n</code>) should be passed using
 * {@link #setText} method.
 */
public final class InfoScreen extends ComboCanvas {

	/**
	 * Font of the screen.
	 */
	private Font font;

	/**
	 * Line height cached.
	 */
	private int rowHeight;

	/**
	 * Width of <code>w</code> character.
	 */
	private int charWidth;

	/**
	 * Total view height, excluding horizontal scrollbar.
	 */
	private int viewHeight;

	/**
	 * Total view width, excluding vertical scrollbar.
	 */
	private int viewWidth;

	/**
	 * Number of lines, which can be shown on the screen at once.
	 */
	private int linesPerPage;

	/**
	 * First visible line.
	 */
	private int firstLine;

	/**
	 * Last visible line.
	 */
	private int lastLine;

	/**
	 * Horizontal scroll position.
	 */
	private int scrollX;

	/**
	 * Horizontal scroll position plus view width.
	 */
	private int scrollEndX;

	/**
	 * Lines to show.
	 */
	private String[] lines;

	/**
	 * Max line width.
	 */
	private int maxLineWidth;

	private boolean hasHScroll;

	/**
	 * These are computed once from the canvas size when the object is built. The text area starts
	 * below the header line.
	 */
	private int contentHeight = super.height - super.lineHeight;

	/**
	 * Each scroll bar is a 5 px strip along the bottom or the right edge.
	 */
	private int hScrollY = super.height - 5;

	private int hThumbX;

	private int hThumbWidth;

	private boolean hasVScroll;

	private int vScrollX = super.width - 5;

	private int vThumbY;

	private int vThumbHeight;

	private BackListener listener;

	public InfoScreen(final Font font, final BackListener listener) {
		this.font = font;
		rowHeight = font.getHeight();
		charWidth = font.charWidth('w');
		this.listener = listener;
	}

	/**
	 * Sets text to the screen.
	 * Text is split into lines.
	 *
	 * @param text text.
	 */
	public final void setText(final String text) {
		// setText must run before the first paint, since paint reads lines. pos starts at -1 so
		// the first line begins at index 0.
		int pos = -1;
		final int n = PathUtil.countChar(text, '\n');
		lines = null;
		maxLineWidth = 0;
		lines = new String[n + 1];
		String line;
		for (int i = 0; i <= n; i++) {
			final int nl = text.indexOf('\n', pos + 1);
			line = text.substring(pos + 1, nl == -1 ? text.length() : nl);
			// Drops a trailing carriage return so CRLF text splits cleanly. "a\r\nb\n" gives "a",
			// "b" and "".
			if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
				line = line.substring(0, line.length() - 1);
			}
			lines[i] = line;
			pos = nl;
			maxLineWidth = Math.max(maxLineWidth, font.stringWidth(line));
		}

		// The horizontal bar appears when the widest line exceeds the screen width. The vertical
		// bar appears when the lines don't fit the text area.
		hasHScroll = maxLineWidth > super.width;
		hasVScroll = lines.length > contentHeight / font.getHeight();

		// Each bar takes 5 px from the other dimension.
		viewHeight = hasHScroll ? contentHeight - 5 : contentHeight;
		viewWidth = hasVScroll ? super.width - 5 : super.width;

		/* update scrolling positions, displayable lines */
		linesPerPage = viewHeight / font.getHeight();
		firstLine = 0;
		lastLine = firstLine + linesPerPage;
		scrollX = 0;
		scrollEndX = scrollX + viewWidth;

		if (hasHScroll) {
			hThumbX = 0;
			hThumbWidth = viewWidth * viewWidth / maxLineWidth;
		}

		if (hasVScroll) {
			vThumbY = 0;
			// A 200 px view with 10 lines per page and 40 lines gives a 50 px thumb.
			vThumbHeight = viewHeight * linesPerPage / lines.length;
		}

		repaint();
	}

	protected final void paint(final Graphics g) {
		super.paint(g);

		g.setFont(font);
		// lastLine can exceed the line count when the text is short.
		final int end = Math.min(lines.length, lastLine);
		for (int i = firstLine, y = super.lineHeight; i < end; i++, y += rowHeight) {
			g.drawString(lines[i], -scrollX, y, Graphics.TOP | Graphics.LEFT);
		}

		if (hasVScroll) {
			g.setColor(Theme.shadeColor);
			g.fillRect(vScrollX, lineHeight, 5, viewHeight);
			g.setColor(Theme.highlightColor);
			g.fillRect(vScrollX + 1, lineHeight + vThumbY, 3, vThumbHeight);
		}

		if (hasHScroll) {
			g.setColor(Theme.shadeColor);
			g.fillRect(0, hScrollY, viewWidth, 5);
			g.setColor(Theme.highlightColor);
			g.fillRect(hThumbX, hScrollY + 1, hThumbWidth, 3);
		}
	}

	protected final void keyPressed(final int keyCode) {
		switch (getGameAction(keyCode)) {
			case UP: {
				if (firstLine != 0) {
					--firstLine;
					--lastLine;
					updateVThumb();
				}
				repaint();
				break;
			}
			case DOWN: {
				// Scrolling stops once the last visible line reaches the end of the text.
				if (hasVScroll && lastLine != lines.length) {
					++firstLine;
					++lastLine;
					updateVThumb();
				}
				repaint();
				break;
			}
			case RIGHT: {
				// Moves by the width of 'w', clamped so the view end never passes the widest line.
				// scrollX is then derived from that end.
				if (hasHScroll && scrollEndX != maxLineWidth) {
					scrollEndX = Math.min(maxLineWidth, scrollEndX + charWidth);
					scrollX = scrollEndX - viewWidth;
					updateHThumb();
				}
				repaint();
				break;
			}
			case LEFT: {
				if (scrollX != 0) {
					// Clamped at 0. scrollEndX follows, keeping their difference at viewWidth.
					scrollX = Math.max(scrollX - charWidth, 0);
					scrollEndX = scrollX + viewWidth;
					updateHThumb();
				}
				repaint();
				break;
			}
			case FIRE: {
				if (listener != null) {
					listener.onBack(this);
				}
			}
		}
	}

	/**
	 * Only arrow keys repeat, so holding FIRE calls onBack just once.
	 */
	protected final void keyRepeated(final int keyCode) {
		switch (getGameAction(keyCode)) {
			case RIGHT:
			case LEFT:
			case UP:
			case DOWN:
				keyPressed(keyCode);
				break;
		}
	}

	private void updateVThumb() {
		// The thumb position is proportional to the first visible line.
		vThumbY = viewHeight * firstLine / lines.length;
	}

	private void updateHThumb() {
		hThumbX = viewWidth * scrollX / maxLineWidth;
	}
}
