/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.Registry, which no registry serves. Host side only.
 * Keeps the registrations of this JVM in memory and routes an invocation by the suffix of its URL to the
 * registered handler, whose listener is told of it on a thread of its own (as the phone's registry does).
 * A run hands in one invocation with -Dchapi.invoke=URL: once the MIDlet is up (MicroEmulator's MIDletBridge),
 * the handler registered for the URL's suffix is handed it, as if the phone had started the application for it.
 */
package javax.microedition.content;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;

public class Registry {

    /** class name -> Handler */
    private static final Hashtable handlers = new Hashtable();

    private Registry() {
    }

    public static Registry getRegistry(String classname) {
        if (classname == null || classname.length() == 0) {
            throw new IllegalArgumentException("classname");
        }
        return new Registry();
    }

    /** The handler registered for the class; ContentHandlerException if there is none. */
    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        ContentHandlerServer server = (ContentHandlerServer) handlers.get(classname);
        if (server == null) {
            throw new ContentHandlerException("No content handler registered for " + classname,
                    ContentHandlerException.NO_REGISTERED_HANDLER);
        }
        return server;
    }

    /**
     * Registers (or replaces) the handler of the class; a null ID becomes the class name. An ID that equals,
     * or is a prefix of, another class's handler ID (or the other way round) conflicts.
     */
    public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions,
            ActionNameMap[] actionnames, String ID, String[] accessAllowed)
            throws ClassNotFoundException, ContentHandlerException {
        final Handler handler = new Handler(ID == null ? classname : ID, suffixes);
        for (Enumeration e = handlers.keys(); e.hasMoreElements();) {
            String other = (String) e.nextElement();
            String id = ((Handler) handlers.get(other)).id;
            if (!other.equals(classname) && (id.startsWith(handler.id) || handler.id.startsWith(id))) {
                throw new ContentHandlerException("ID " + handler.id + " conflicts with " + id,
                        ContentHandlerException.CONFLICTING_HANDLER);
            }
        }
        handlers.put(classname, handler);
        final String url = System.getProperty("chapi.invoke");
        if (url != null && handler.accepts(url)) {
            new Thread() {
                public void run() {
                    // handed in once the application is up, as if it had been started to handle the URL
                    while (MIDletBridge.getCurrentMIDlet() == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    handler.post(new Invocation(url));
                }
            }.start();
        }
        return handler;
    }

    /** Removes the handler of the class; false if it had none. */
    public boolean unregister(String classname) {
        return handlers.remove(classname) != null;
    }

    /** Routes the invocation to the handler registered for the suffix of its URL. */
    public boolean invoke(Invocation invocation) throws IOException {
        for (Enumeration e = handlers.elements(); e.hasMoreElements();) {
            Handler handler = (Handler) e.nextElement();
            if (handler.accepts(invocation.getURL())) {
                handler.post(invocation);
                return false;
            }
        }
        throw new ContentHandlerException("No content handler for " + invocation.getURL(),
                ContentHandlerException.NO_REGISTERED_HANDLER);
    }

    private static final class Handler implements ContentHandlerServer {

        private final String id;
        private final String[] suffixes;
        private final Vector requests = new Vector();
        private RequestListener listener;

        Handler(String id, String[] suffixes) {
            this.id = id;
            this.suffixes = suffixes;
        }

        boolean accepts(String url) {
            for (int i = 0; suffixes != null && i < suffixes.length; i++) {
                if (url.toLowerCase().endsWith(suffixes[i].toLowerCase())) {
                    return true;
                }
            }
            return false;
        }

        synchronized void post(Invocation invocation) {
            requests.addElement(invocation);
            notifyAll();
            notifyListener();
        }

        public synchronized Invocation getRequest(boolean wait) {
            while (wait && requests.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (requests.isEmpty()) {
                return null;
            }
            Invocation invocation = (Invocation) requests.elementAt(0);
            requests.removeElementAt(0);
            return invocation;
        }

        public synchronized void setListener(RequestListener listener) {
            this.listener = listener;
            if (!requests.isEmpty()) {
                notifyListener();
            }
        }

        private void notifyListener() {
            final RequestListener target = listener;
            if (target != null) {
                new Thread() {
                    public void run() {
                        target.invocationRequestNotify(Handler.this);
                    }
                }.start();
            }
        }

        public String getID() {
            return id;
        }
    }
}
