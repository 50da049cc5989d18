package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Lists all contents of directory in a new thread.
 */
public final class DirectoryLister extends Thread {


	/**
	 * Name of the directory to open.
	 */
	private final String path;

	/**
	 * Vector the full paths of directory contents are added to.
	 */
	private final Vector entries;

	private final PowerGrasp app;

	public DirectoryLister(final PowerGrasp app, final String path, final Vector entries) {
		this.app = app;
		this.path = path;
		this.entries = entries;
	}

	/**
	 * Runs off the UI thread. Each name from the listing is appended to the path, so path must end
	 * with '/' for the entries to be full paths.
	 */
	public final void run() {
		try {
			final FileConnection fc = (FileConnection) Connector.open("file://" + this.path, Connector.READ);
			try {
				for (final Enumeration en = fc.list(); en.hasMoreElements(); ) {
					final String item = (String) en.nextElement();
					this.entries.addElement(this.path + item);
				}
			} finally {
				// The connection is closed even when listing fails.
				fc.close();
			}
		} catch (IOException e) {
			// Errors are shown over the archive screen. Entries added before the failure stay in
			// the vector.
			PowerGrasp.showErrorOn(this.app, e, PowerGrasp.getArchiveScreen(this.app));
		}
	}
}
