package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Writes the log to the path given in the log form, then shows "Готово" (or the error) over the next screen.
 */
final class LogSaveThread extends Thread {

	private final LogSettingsForm form;
	private final Displayable next;

	LogSaveThread(LogSettingsForm form, Displayable next) {
		this.form = form;
		this.next = next;
	}

	public final void run() {
		try {
			Logger.getInstance().saveLog(form.pathField.getString());
			LogSettingsForm.getDisplay(form).setCurrent(form.savedAlert, next);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.getInstance().error(e.toString());
			LogSettingsForm.getDisplay(form).setCurrent(new Alert("Ошибка", e.toString(), null, AlertType.ERROR), next);
		}
	}
}
