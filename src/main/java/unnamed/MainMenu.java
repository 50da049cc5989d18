package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main menu: icon items in two columns, the highlight slides to the selected one.
 */
public final class MainMenu extends ComboCanvas {

	private static final int[] colors = {0x3366CC, 0x339933, 0xCC3333, 0x808080};

	public int colorIndex;
	public int selected;
	int[][] targets;
	int[] position;
	int[] speedsX, speedsY, thresholdsX, thresholdsY;

	private final String[] labels;
	private final Image[] images;
	private final Image highlight;
	private final int cellWidth, cellHeight;
	private CommandListener commandListener;
	private Command softKeyCommand;
	private AnimationThread animator;

	public MainMenu(Display display, String[] labels, Image[] images, Image highlight, PauseListener host) {
		super(labels[0], display, host);
		this.labels = labels;
		this.images = images;
		this.highlight = highlight;
		cellWidth = width / 2;
		cellHeight = (footerY - lineHeight) / ((images.length + 1) / 2);
		targets = new int[images.length][];
		for (int i = 0; i < images.length; i++) {
			targets[i] = new int[] {(i % 2) * cellWidth, lineHeight + (i / 2) * cellHeight};
		}
		position = new int[] {targets[0][0], targets[0][1]};
		thresholdsX = new int[] {cellWidth / 2, cellWidth / 4, cellWidth / 8};
		speedsX = new int[] {cellWidth / 8 + 1, cellWidth / 16 + 1, 1};
		thresholdsY = new int[] {cellHeight / 2, cellHeight / 4, cellHeight / 8};
		speedsY = new int[] {cellHeight / 8 + 1, cellHeight / 16 + 1, 1};
	}

	public final void setCombo(int[][] combos, ComboListener listener) {
		combo = new ComboTracker(combos, listener);
	}

	// the canvas is full-screen: its command (Выйти) is given to the right soft key
	public final void addCommand(Command command) {
		super.addCommand(command);
		this.softKeyCommand = command;
	}

	public final void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		commandListener = listener;
	}

	protected final void paint(Graphics g) {
		super.paint(g);
		g.setColor(colors[colorIndex]);
		g.fillRoundRect(position[0], position[1], cellWidth, cellHeight, 8, 8);
		g.drawImage(highlight, position[0] + cellWidth / 2, position[1] + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < images.length; i++) {
			g.drawImage(images[i], targets[i][0] + cellWidth / 2, targets[i][1] + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	protected final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (keyCode == -7 && softKeyCommand != null && commandListener != null) {
			commandListener.commandAction(softKeyCommand, this);
			return;
		}
		int next = selected;
		switch (getGameAction(keyCode)) {
			case LEFT:
			case RIGHT:
				next ^= 1;
				break;
			case UP:
			case DOWN:
				next ^= 2;
				break;
			case FIRE:
				if (commandListener != null)
					commandListener.commandAction(List.SELECT_COMMAND, this);
				return;
		}
		if (next >= images.length || next == selected)
			return;
		selected = next;
		setTitle(labels[selected]);
		if (animator == null || !animator.isAlive()) {
			animator = new AnimationThread(this);
			animator.start();
		}
		repaint();
	}
}
