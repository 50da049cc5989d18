/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ContentHandlerException, which no registry serves.
 * Host side only: on the emulator's class path, never in the MIDlet jar.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {

    /** No content handler is registered for the class name, type, suffix or ID. */
    public static final int NO_REGISTERED_HANDLER = 1;

    /** The ID of the handler to register conflicts with a registered one's. */
    public static final int CONFLICTING_HANDLER = 3;

    private final int errcode;

    public ContentHandlerException(String reason, int errcode) {
        super(reason);
        this.errcode = errcode;
    }

    public int getErrorCode() {
        return errcode;
    }
}
