/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.RequestListener, which no registry serves.
 */
package javax.microedition.content;

public interface RequestListener {

    /** Called when a request is pending for the handler. */
    void invocationRequestNotify(ContentHandlerServer handler);
}
