package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Receives events from screens. InfoScreen calls onBack when FIRE is pressed, and it skips the
 * call if no listener was given.
 */
public interface BackListener {

	/**
	 * Called by a displayable when the user is done with it.
	 *
	 * @param displayable the displayable the event comes from.
	 */
	void onBack(Displayable displayable);

	/**
	 * On command event of an associated displayable.
	 *
	 * @param displayable  the {@link javax.microedition.lcdui.Displayable} object which issued the command.
	 * @param command      the {@link javax.microedition.lcdui.Command} object that was activated.
	 * @param selectedPaths paths of the selected items.
	 */
	void onCommand(Displayable displayable, Command command, String[] selectedPaths);
}
