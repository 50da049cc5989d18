package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandFilter {

	boolean isCommandHidden(Command command);
}
