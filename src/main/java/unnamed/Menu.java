package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Command menu of a canvas that pops up over its soft key bar.
 * States: -1 hidden, 1 appearing, -2 shown, 2 closing.
 */
final class Menu {

	final Canvas canvas;
	CommandFilter commandFilter;
	int state = -1;
	int selected;
	int left, top, bottom, contentTop, width, animWidth, stepX, stepY;

	private final Font font;
	private CommandListener listener;
	private Command[] commands;
	private Vector items = new Vector();
	private boolean animated = true;

	Menu(Canvas canvas, Command[] commands, int bottom, Font font) {
		this.canvas = canvas;
		this.commands = commands;
		this.bottom = bottom;
		this.top = bottom;
		this.font = font;
	}

	final void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	final void setCommands(Command[] commands) {
		this.commands = commands;
	}

	/**
	 * @param animated whether the menu slides in and out
	 */
	final void setOpening(boolean animated) {
		this.animated = animated;
	}

	final boolean isOpen() {
		return state > 0;
	}

	final boolean isVisible() {
		return state != -1;
	}

	final void reset() {
		state = -1;
		selected = 0;
		top = bottom;
		animWidth = 0;
	}

	final void toggle() {
		if (state == -1) {
			open(commands);
		} else {
			close();
		}
	}

	private void open(Command[] list) {
		items.removeAllElements();
		width = 0;
		for (int i = 0; list != null && i < list.length; i++) {
			if (commandFilter == null || !commandFilter.isCommandHidden(list[i])) {
				items.addElement(list[i]);
				width = Math.max(width, font.stringWidth(label(list[i])) + 8);
			}
		}
		if (items.isEmpty()) {
			reset();
			return;
		}
		selected = 0;
		contentTop = bottom - items.size() * font.getHeight() - 4;
		stepY = (bottom - contentTop) / 8 + 1;
		stepX = width / 8 + 1;
		top = bottom;
		animWidth = 0;
		animate(1);
	}

	private void close() {
		animate(2);
	}

	private void animate(int newState) {
		boolean running = isOpen();
		state = newState;
		if (!animated) {
			top = newState == 1 ? contentTop : bottom;
			animWidth = newState == 1 ? width : 0;
			state = newState == 1 ? -2 : -1;
			canvas.repaint();
		} else if (!running) {
			new MenuAnimator(this).start();
		}
	}

	private static String label(Command c) {
		return c instanceof CommandGroup ? c.getLabel() + " >" : c.getLabel();
	}

	final void handleKey(int keyCode) {
		if (state != -2) {
			return;
		}
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		if (action == Canvas.UP) {
			selected = (selected + items.size() - 1) % items.size();
		} else if (action == Canvas.DOWN) {
			selected = (selected + 1) % items.size();
		} else if (action == Canvas.FIRE) {
			Command c = (Command) items.elementAt(selected);
			if (c instanceof CommandGroup) {
				open(((CommandGroup) c).items);
			} else {
				reset();
				listener.commandAction(c, (Displayable) canvas);
			}
		}
		canvas.repaint();
	}

	final void paint(Graphics g) {
		if (state == -1) {
			return;
		}
		int h = font.getHeight();
		g.setColor(0);
		g.fillRect(left, top, animWidth, bottom - top);
		g.setColor(Theme.lineColor);
		g.drawRect(left, top, animWidth, bottom - top);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(left, top, animWidth, bottom - top);
		g.setFont(font);
		for (int i = 0; i < items.size(); i++) {
			int y = top + 2 + i * h;
			if (i == selected) {
				g.setColor(Theme.highlightColor);
				g.fillRect(left + 1, y, width - 1, h);
			}
			g.setColor(i == selected ? Theme.selectedTextColor : Theme.textColor);
			g.drawString(label((Command) items.elementAt(i)), left + 4, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}
}
