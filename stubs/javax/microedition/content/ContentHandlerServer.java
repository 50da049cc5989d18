/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ContentHandlerServer, which no registry serves:
 * the handler side of a registration, handed the invocations the Registry routes to it.
 */
package javax.microedition.content;

public interface ContentHandlerServer {

    /** The next pending request; with wait, blocks until one arrives, else null when none is pending. */
    Invocation getRequest(boolean wait);

    /** Sets the listener notified of pending requests (at once if some are pending already). */
    void setListener(RequestListener listener);

    String getID();
}
