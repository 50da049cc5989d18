package unnamed;

import javax.microedition.lcdui.Form;

/**
 * The screen the log entries are shown on (Form.append takes each one).
 */
public final class LogConsole extends Form implements TextSink {

	public LogConsole(String title) {
		super(title);
	}
}
