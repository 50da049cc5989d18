package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandLabelFilter {

	boolean acceptLabel(Command command, String label);
}
