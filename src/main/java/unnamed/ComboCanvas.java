package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas with a title that also detects key combinations.
 * 
 */
public class ComboCanvas extends BaseCanvas {

	private PauseListener listener;
	private Display display;

	protected int width;
	protected int height;

	protected String title;
	protected final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected final Font hintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected int lineHeight = titleFont.getHeight();	
	protected int footerY;

	protected boolean showHint = true;
	
	protected boolean active = true;

	public ComboTracker combo;
	
	public ComboCanvas(String title, Display display, PauseListener listener) {		
		this.title = title;
		this.display = display;
		this.listener = listener;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		footerY = height - lineHeight;
	}
	
	public ComboCanvas(String title) {
		this(title, null, null);
	}
	
	public ComboCanvas() {
		this(null, null, null);
	}

	protected void paint(Graphics g) {
		// bg
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);		
		// text
		g.setColor(Theme.foreground);		
		g.setFont(titleFont);
		if (title != null)
			g.drawString(title, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
		if (active && display != null && showHint)
			g.drawString("9 - свернуть", 5, height, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	protected void keyPressed(int keyCode) {
		checkCombo: {
			if (combo != null) {
				ComboTracker tracker = combo;
				if (tracker.keyCount == 0) {
					// a combination may only begin with one of the start keys
					int[] startKeys = tracker.startKeys;
					int start = -1;
					for (int i = 0; i < startKeys.length; i++) {
						if (startKeys[i] == keyCode) {
							start = i;
							break;
						}
					}
					if (start == -1) {
						break checkCombo;
					}
				}
				tracker.keys[tracker.keyCount++] = keyCode;
				boolean prefixFound = false;
				for (int id = 0; id < tracker.combos.length; id++) {
					int[] comboKeys = tracker.combos[id];
					boolean matches = true;
					for (int i = 0; i < tracker.keyCount; i++) {
						if (tracker.keys[i] != comboKeys[i]) {
							matches = false;
							break;
						}
					}
					if (matches) {
						if (tracker.keyCount == comboKeys.length) {
							tracker.keyCount = 0;
							Logger.getInstance().info("Combination detected with id " + id);
							new ComboThread(tracker, id).start();
							break checkCombo;
						}
						prefixFound = true;
					}
				}
				// no combination starts with the typed keys: start over
				if (!prefixFound) {
					tracker.keyCount = 0;
				}
			}
		}
		switch (keyCode) {
				case Canvas.KEY_NUM9:
					if (!active || display == null) return;
					if (listener != null)
						listener.onPauseChanged(1);
					display.setCurrent(null);
					break;
		}
	}
	protected void showNotify() {
		if (listener != null) {
			listener.onPauseChanged(2);
		}
	}
	// if screen is resized
	protected void sizeChanged(int w, int h) {
		setFullScreenMode(true);
		width = w;
		height = h;
		footerY = height - lineHeight;
	}
	public String getTitle() {
		return title;
	}	
	
	public void setTitle(String title) {
		this.title = title;
	}

	public final void activate(Display display, PauseListener listener) {
		active = true;
		this.display = display;
		this.listener = listener;
	}
}
