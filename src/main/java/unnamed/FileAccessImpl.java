package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Singleton class giving access to directories on the device's file system.
 * Provides methods to enumerate, create and delete files and directories.
 */
public final class FileAccessImpl implements FileSystem {
	/**
	 * Private constructor to prevent instantiation.
	 * This class follows the Singleton pattern.
	 */
	private FileAccessImpl() {
	}

	/**
	 * Singleton instance.
	 * Initialized eagerly when the class is loaded.
	 */
	private static final FileAccessImpl instance = new FileAccessImpl();

	/**
	 * Returns the singleton instance of this class.
	 *
	 * @return the singleton instance of {@link FileAccessImpl}
	 */
	public static FileAccessImpl getInstance() {
		return instance;
	}

	/**
	 * Returns an enumeration of files and directories at the specified path.
	 * If the path is "/", lists available file system roots.
	 *
	 * @param path the path to enumerate, or "/" for root directories
	 * @return an enumeration of file names and directories at the given path
	 */
	public final Enumeration enumerate(String path) throws IOException {
		FileConnection fc = null;
		Enumeration entries = null;
		try {
			// "/" lists the file system roots and opens no connection.
			if (path.equals("/")) {
				// Root directory
				entries = FileSystemRegistry.listRoots();
			} else {
				// Normal directory
				fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
				// The connection is closed before returning, so callers only get the names, not an
				// open handle.
				entries = fc.list();
			}
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (IOException e) {
				// A failed close is only printed; the listing is still returned.
				e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Checks the depth of the given path.
	 *
	 * @param path the path to check
	 * @return {@code true} if the path is more than two levels deep
	 */
	public final boolean canCreateFolder(String path) {
		// Only a '/' count above 2 returns true, so "/" and anything with fewer slashes are
		// refused.
		int level = PathUtil.countChar(path, '/');
		if (level > 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks the depth of the given path.
	 *
	 * @param path the path to check
	 * @return {@code true} if the path is more than two levels deep
	 */
	public final boolean canDelete(String path) {
		int level = PathUtil.countChar(path, '/');
		if (level > 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates a directory at the specified path and name if it doesn't already exist.
	 *
	 * @param path      the parent directory path
	 * @param directory the name of the directory to create
	 */
	@Override
	public final void createFolder(String path, String directory) throws IOException {
		// path must end with '/', because directory is appended directly. The trailing '/' makes
		// the URL name a directory.
		FileConnection fc = (FileConnection) Connector.open("file://" + path + directory + "/");
		try {
			// Existing folders are left alone, so calling twice does not fail.
			if (!fc.exists()) {
				fc.mkdir();
			}
		} finally {
			fc.close();
		}
	}

	public final void delete(String path) throws IOException {
		// The deleteFile call also empties directories recursively.
		Unpacker.deleteFile("file://" + path);
	}
}
