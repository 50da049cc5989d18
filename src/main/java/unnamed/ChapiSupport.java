/*
 * Connects the application's main class to the Content Handler API so archives can be opened from
 * other applications. The constructor looks up an existing handler server for that class name and
 * registers one only if the lookup fails. Registration uses PowerGrasp's MIME types and archive
 * extensions, plus a single "open" action. Once a server exists, this object becomes its listener.
 * Each invocation request's URL is then passed to PowerGrasp.openArchive.
 */
package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;

public final class ChapiSupport implements RequestListener {

    private PowerGrasp grasp;
    private static final String ACTION_NAMES[] = {
        "open"
    };
    private static final String LOCALIZED_ACTION_NAMES[] = {
        "Открыть"
    };
    /**
     * Maps each action to the display name at the same index, for locale "ru", so both arrays must
     * stay equal in length.
     */
    private ActionNameMap actionNameMap = new ActionNameMap(ACTION_NAMES,
            LOCALIZED_ACTION_NAMES, "ru");
    private ActionNameMap[] actionNameMaps = {actionNameMap};

    public ChapiSupport(PowerGrasp grasp) {

        this.grasp = grasp;
        String classname = grasp.getClass().getName();
        Registry registry = Registry.getRegistry(classname);
        ContentHandlerServer server = null;

        try {
            // Throws ContentHandlerException when no handler is registered yet for this class
            // name, which sends control to registration.
            server = Registry.getServer(classname);
        } catch (ContentHandlerException che) {
            try {
                // A null ID lets the registry assign its default handler ID.
                server = registry.register(classname, PowerGrasp.mimeTypes, PowerGrasp.archiveExtensions, ACTION_NAMES, actionNameMaps, null, LOCALIZED_ACTION_NAMES);
            } catch (ClassNotFoundException cle) {
                cle.printStackTrace();
            } catch (ContentHandlerException cle) {
                cle.printStackTrace();
                Logger.getInstance().error(cle.toString());
            }
        }

        // Not registered (the error is reported above): the application runs without handling invocations
        if (server != null) {
            server.setListener(this);
        }
    }

    public final void invocationRequestNotify(ContentHandlerServer server) {
        // Passing true waits for a pending request before reading its URL.
        String url = server.getRequest(true).getURL();
        Logger.getInstance().fine("Invoking content handler id: " + server.getID() + ", url: " + url);
        grasp.openArchive(url);
    }
}
