/*
 * Shows a text-entry screen for a name, routes its OK and cancel commands to the caller's
 * listener, and returns the typed text with path-unsafe characters replaced by dashes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * Dialog to collect a file name
 */

public final class FileNameBox extends TextBox {

    /**
     * sanitize replaces each of these characters with '-'.
     */
    private static final char[] INVALID_CHARS =
            new char[] { '|', '\\', '?', '*', '<', '"', ':', '>', '/' };
    public static Command OK_COMMAND = new Command("\u041e\u041a", Command.OK, 1);
    private static Command CANCEL_COMMAND = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.BACK, 2);

    public FileNameBox(String message, CommandListener cl) {
        // The box starts empty and accepts up to 128 characters of any kind.
        super(message, "", 128, TextField.ANY);
        addCommand(OK_COMMAND);
        addCommand(CANCEL_COMMAND);
        setCommandListener(cl);
    }

    public FileNameBox(CommandListener cl) {
        this("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f", cl);
    }

    public String getFileName() {
        return sanitize(getString());
    }

    public static String sanitize(String str) {
        // Null or empty input returns null, so callers of getFileName must handle null.
        if (str == null || str.equals("")) { return null; }
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            for (int j = 0; j < INVALID_CHARS.length; j++) {
                if (chars[i] == INVALID_CHARS[j]) {
                    chars[i] = '-';
                }
            }
        }
        // Only one trailing dash is dropped, so "a/b/" becomes "a-b-" and then "a-b", while "?"
        // becomes an empty string.
        if (chars[chars.length - 1] == '-') {
            return new String(chars, 0, chars.length - 1);
        }
        return new String(chars);
    }
}
