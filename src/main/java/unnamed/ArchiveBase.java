package unnamed;

import com.norvovik.archlib.EmptyPathException;
import com.norvovik.archlib.PathNotFoundException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Basic variables and methods shared by all formats.
 */
public abstract class ArchiveBase implements FileSystem {

    // Entries in their archive order, used to sort items before extraction
    protected Vector entries;
    protected int entryCount;
    protected String archivePath;
    private String outputPath;
    private boolean replacingSource;
    protected static String tempFilePath = "file:///c:/other/PowerGraspTempFile.tmp";
    protected PathIndex pathIndex = new PathIndex();
    protected final ArchiveEntry root = new ArchiveEntry("/");
    static protected int bufferSize = 256 * 1024;
    protected ProgressListener progressListener;
    protected FileConnection inputConnection, outputConnection;

    /**
     * Sets the path to a new temp file based on the provided folder.
     *
     * @param tempFolder folder path without the "file://" prefix (e.g. "/c:/temp/")
     */
    public static void setTempFolder(String tempFolder) {
        tempFilePath = "file://" + tempFolder + "PowerGraspTempFile.tmp";
        Logger.getInstance().info("Temp file path set: " + tempFilePath);
    }

    public static int bufferSize() {
        return bufferSize;
    }

    public static void setBufferSize(int bufferSize) {
        // Zero is rejected as well as negative sizes.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("Negative buffer size");
        }
        ArchiveBase.bufferSize = bufferSize;
    }

    protected ArchiveBase() {
        // Deliberately empty
    }

    /**
     * Builds the entry tree from the given entries.
     *
     * @param entries the archive's entries
     */
    protected ArchiveBase(Vector entries) {
        this.entries = entries;
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            ++this.entryCount;
            insertEntry((ArchiveEntry) e.nextElement());
        }
    }

    /**
     * Walks the entry's path one segment at a time from the root. Folder segments end in "/" and
     * move the walk down, and the first segment without a trailing slash is stored as a file leaf.
     * Missing parent folders are created as dummy nodes so entries may arrive in any order.
     */
    private void insertEntry(ArchiveEntry entry) {
        ArchiveEntry node = root;
        StringBuffer name = new StringBuffer();

        for (int level = 1;;) {
            String subPath = getPathSegment(entry.path, level);
            name.append(subPath);
            if (subPath.equals("")) {
                return;
            }
            try {
                if (!subPath.endsWith("/")) { // File - no children
                    node.children.put(subPath, entry);
                    return;
                } else {
                    if (node.children.containsKey(subPath)) {
                        // Folder already exists - it's probably a tree node added due to its children. So reuse that node for this path:
                        if (name.toString().equalsIgnoreCase(entry.path)) {
                            // Here we need to copy the children (links) from the temp "tree" node to the real one:
                            entry.children = ((ArchiveEntry) node.children.get(subPath)).children;
                            node.children.put(subPath, entry);
                            return;
                        }
                        node = (ArchiveEntry) node.children.get(subPath);
                    } else {
                        ArchiveEntry subNode;
                        if (name.toString().equalsIgnoreCase(entry.path)) {
                            subNode = entry;
                        } else {
                            // Here we need to create a "dummy" folder (if it's not implied from the sub-paths) to have something to put the children underneath:
                            subNode = createNode(name.toString());
                        }
                        node.children.put(subPath, subNode);
                        node = subNode;
                    }
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                Logger.getInstance().info("Path wasn't found, subPath: " + subPath + ", header: " + entry);
                // Any null reached during the walk is reported as a path that can't be placed in
                // the tree.
                throw new PathNotFoundException();
            }
            ++level;
        }
    }

    /**
     * Counts all entries in the tree, folders included.
     */
    protected final int countTreeEntries() {
        return countDescendants(root);
    }

    public static String stripLeadingSlash(String path) {
        // Only one leading slash is removed; the bare root "/" becomes the empty path.
        if (path.equals("/")) {
            return "";
        }
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Removes the leading slash and gets part of a folder path.
     *
     * @param path the full path
     * @param level positive number indicating the level to return (1 is file in the archive root folder)
     * @return the part of the string up to and including the next slash (e.g. the 1st part
     * of "dir/sub" is "dir/", the 2nd is "sub" and "" beyond that).
     */
    private static String getPathSegment(String path, int level) {
        // For "dir/sub/" level 1 is "dir/", level 2 is "sub/" and level 3 is "". A trailing slash
        // therefore ends the walk in the same way a missing segment does. Callers loop until they
        // get "".
        if (level <= 0) {
            throw new IllegalArgumentException("Level cannot be less than 1");
        }
        // Segments are used as case-sensitive keys, so the text is copied and never case-folded.
        String temp = new String(stripLeadingSlash(path)); // Don't change case!
        int begin = -1, end = -1;
        for (int slashCount = 0; slashCount < level;) {
            int nextEnd = temp.indexOf("/", end + 1);
            if (nextEnd != -1) {
                begin = end;
                end = nextEnd;
                ++slashCount;
                continue;
            } else if (slashCount == level - 1) { // Last entry (no slashes after the previous/last one)!
                begin = end;
                end = temp.length() - 1;
                break;
            } else {
                return "";
            }
        }
        return temp.substring(begin + 1, end + 1);
    }

    /**
     * Returns the file name from the given path.
     *
     * @param path the full path
     * @return the part of the string after the last slash (e.g. the file
     * name of "dir/sub/file" is "file" and "dir/sub/" is "sub/").
     */
    static public String getFileName(String path) {
        String temp = stripLeadingSlash(path);
        int index = temp.lastIndexOf('/');
        // Skips a trailing slash so a folder keeps its own name: "a/sub/" gives "sub/", and "sub/"
        // with no parent is returned whole.
        if (temp.endsWith("/")) {
            index = temp.lastIndexOf('/', index - 1);
        }
        if (index < 0) {
            return temp;
        }
        return temp.substring(index + 1);
    }

    /**
     * Creates an empty folder with the given name and the given parent folder.
     *
     * @param folderPath path of the folder's parent folder
     * @param folderName name of the folder
     */
    public final void createFolder(String folderPath, String folderName) {
        String temp = stripLeadingSlash(folderPath);
        // Normalises to exactly one slash between parent and name and one at the end, e.g. ("/a",
        // "b/") gives "a/b/".
        if (!temp.endsWith("/")) {
            temp = temp.concat("/");
        }
        if (folderName.endsWith("/")) {
            folderName = folderName.substring(0, folderName.length() - 1);
        }
        addEntry(createNode(temp + folderName + "/"), null);
    }

    /**
     * Removes the item at the given path from its parent folder and from the path index.
     */
    public final void delete(String path) {
        // The child is removed from its parent's table and then, with every descendant, from the
        // path index.
        ArchiveEntry parent = getParentNode(path);
        ArchiveEntry child = (ArchiveEntry) parent.children.remove(getFileName(path));
        disposeNode(child);
    }

    public final boolean canDelete(String path) {
        return true;
    }

    public final boolean canCreateFolder(String path) {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    private void disposeNode(ArchiveEntry node) {
        pathIndex.removeEntry(node.path);
        if (node.isDirectory()) {
            for (Enumeration e = node.children.elements(); e.hasMoreElements();) {
                disposeNode((ArchiveEntry) e.nextElement());
            }
        }
    }

    abstract protected ArchiveEntry createNode(String path);

    /**
     * Returns an Enumeration of the children of the given folder.
     *
     * @param path the folder
     */
    public final Enumeration enumerate(String path) {
        ArchiveEntry node = root;
        for (int level = 1;;) {
            String segment = getPathSegment(path, level);
            if (segment.equals("")) {
                break;
            }
            // Unknown segments throw here instead of returning an empty listing.
            if (!node.children.containsKey(segment)) {
                throw new PathNotFoundException();
            }
            node = (ArchiveEntry) node.children.get(segment);
            ++level;
        }
        EntryTable children;
        // When names have been hidden in this folder, only the visible list is returned.
        return (children = node.children).visibleNames == null ? children.keys() : children.visibleNames.elements();
    }

    public final ArchiveEntry getNode(String path) {
        ArchiveEntry node = root;
        String segment;
        // The empty path returns the root. A folder segment that isn't present throws, but a final
        // file segment is looked up without that check.
        for (int level = 1; (segment = getPathSegment(path, level)).length() != 0; ++level) {
            if (!segment.endsWith("/")) {
                return (ArchiveEntry) node.children.get(segment);
            }
            if (!node.children.containsKey(segment)) {
                throw new PathNotFoundException();
            }
            node = (ArchiveEntry) node.children.get(segment);
        }
        return node;
    }

    private ArchiveEntry getParentNode(String path) {
        String temp = stripLeadingSlash(path);
        String fileName = getFileName(temp);
        // The parent path keeps its trailing slash: "a/b/c" and "a/b/" both resolve "a/b/".
        return getNode(temp.substring(0, temp.length() - fileName.length()));
    }

    public final void hideEntries(String path, String[] names) {
        getNode(path).children.hideEntries(names);
    }

    public final void showEntries(String path, String[] names) {
        getNode(path).children.showEntries(names);
    }

    /**
     * Adds the specified item. The item is saved once finishWriting() is called.
     *
     * @param entry the item to add; a folder must be empty
     * @param sourcePath the phone file the item is made from, stored for the item in the path index. It can be null.
     * @return the existing folder if there already is one (nothing is added then), otherwise the replaced item or null
     * @throws IllegalArgumentException if a non-empty folder is given
     */
    public final ArchiveEntry addEntry(ArchiveEntry entry, String sourcePath) {
        if (entry.isDirectory() && !entry.children.isEmpty()) {
            throw new IllegalArgumentException("Non-empty folders can't be added");
        }
        Logger.getInstance().info("New item queued: " + entry + " with path " + sourcePath);
        ArchiveEntry parent = getParentNode(entry.path);
        ArchiveEntry old = (ArchiveEntry) parent.children.get(getFileName(entry.path));
        // An existing folder is kept with its contents, and the new entry is not added. An
        // existing file is dropped from the index and then overwritten in the table.
        if (old != null) {
            if (old.isDirectory()) {
                return old;
            } else {
                disposeNode(old);
            }
        }

        pathIndex.putAdded(entry.path, sourcePath);
        parent.children.put(getFileName(entry.path), entry);

        return old;
    }

    /**
     * Returns whether the item at the given path was added and is not saved in the archive yet.
     *
     * @param path full path of the item
     */
    public final boolean isAdded(String path) {
        EntryInfo entry = pathIndex.getEntry(stripLeadingSlash(path));
        if (entry != null && entry.kind == 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves the given children of one folder into another folder.
     *
     * @param folderPath the current parent
     * @param newFolderPath the new parent
     * @param children names of the items to be moved
     */
    public final void moveEntries(String folderPath, String newFolderPath, String[] children) {
        String path = stripLeadingSlash(folderPath);
        String newPath = stripLeadingSlash(newFolderPath);

        ArchiveEntry[] newChildren = new ArchiveEntry[children.length];
        for (int i = 0; i < newChildren.length; ++i) {
            // Names are appended to folderPath directly, so folderPath must end with a slash.
            newChildren[ i] = getNode(path + children[ i]);
        }
        ArchiveEntry source = getNode(path),
                target = getNode(newPath);

        moveChildren(source, target, new NodeEnumeration(newChildren));
    }

    private void moveChildren(ArchiveEntry source, ArchiveEntry target, Enumeration e) {
        String name, targetPath;
        while (e.hasMoreElements()) {
            ArchiveEntry entry = (ArchiveEntry) e.nextElement();
            name = getFileName(entry.path);
            targetPath = target.path + name;

            // A folder moved onto an existing folder of the same name is merged into it
            // recursively, and only the source folder's index record is dropped. Otherwise the
            // folder is moved whole and every descendant path is rewritten.
            if (entry.isDirectory()) {
                ArchiveEntry targetEntry = (ArchiveEntry) target.children.get(name);
                if (targetEntry == null) {
                    pathIndex.putMoved(targetPath, entry.getLocation());
                    entry.path = targetPath;
                    updateChildPaths(entry);
                    target.children.put(name, entry);
                } else {
                    moveChildren(entry, targetEntry, entry.children.elements());
                    pathIndex.removeEntry(entry.path);
                }
            } else {
                // A file replaces any file of the same name in the target. The replaced file's
                // index record is removed before the moved file's record is written.
                ArchiveEntry oldTarget = (ArchiveEntry) target.children.put(name, entry);
                if (oldTarget != null) {
                    pathIndex.removeEntry(oldTarget.path);
                }
                pathIndex.putMoved(targetPath, entry.getLocation());
                entry.path = targetPath;
            }

            source.children.remove(name);
        }
        // Keys are refreshed only after all paths have changed, so both tables match the new
        // names.
        source.children.updateKeys();
        target.children.updateKeys();
    }

    private void updateChildPaths(ArchiveEntry folder) {
        for (Enumeration e = folder.children.elements(); e.hasMoreElements();) {
            ArchiveEntry child = (ArchiveEntry) e.nextElement();
            // Each child path is rebuilt from the folder's current path, so the folder's own path
            // must be updated before this runs.
            String path = folder.path + getFileName(child.path);
            pathIndex.putMoved(path, child.getLocation());
            child.path = path;
            if (child.isDirectory()) {
                updateChildPaths(child);
            }
        }
        folder.children.updateKeys();
    }

    public final void renameEntry(String fullPath, String newName) {
        String path = stripLeadingSlash(fullPath);
        String oldName = getFileName(path);
        String folderPath = path.substring(0, path.length() - oldName.length());

        String sanitizedName = FileNameBox.sanitize(newName);
        if (sanitizedName == null) {
            throw new IllegalArgumentException("New name (\"" + newName + "\") is not valid");
        }

        // A folder keeps its trailing slash after sanitising, so it stays a folder key.
        newName = sanitizedName + (path.endsWith("/") ? "/" : "");
        // The rename is recorded in the index before the tree is changed.
        pathIndex.putRenamed(folderPath, oldName, newName);

        String newPath = folderPath + newName;

        ArchiveEntry oldParent = getNode(folderPath);
        // A different item that already has the new name is discarded. A change of case only
        // matches the item itself, so nothing is deleted in that case.
        if (oldParent.children.containsKey(newName) && !newName.equalsIgnoreCase(oldName)) {
            disposeNode(getNode(newPath));
            oldParent.children.remove(newName);
        }

        ArchiveEntry node = getNode(path);
        node.path = newPath;

        ArchiveEntry parent = getNode(folderPath);
        parent.children.updateKeys();

        if (node.isDirectory()) {
            updateChildPaths(node);
        }
    }

    private void updateDescendantPaths(ArchiveEntry folder) {
        for (Enumeration e = folder.children.elements(); e.hasMoreElements();) {
            ArchiveEntry child = (ArchiveEntry) e.nextElement();
            child.path = folder.path + getFileName(child.path);
            if (child.isDirectory()) {
                updateDescendantPaths(child);
            }
        }
        folder.children.updateKeys();
    }

    public abstract void writeEntry(String path, OutputStream output) throws IOException;

    public abstract void finishWriting() throws IOException;

    private void sortEntries(Vector nodes) {
        // Insertion sort by each node's position in entries, so items are unpacked in archive
        // order. Nodes missing from entries get index -1 and sort first. nextIndex resumes the
        // forward scan after a node has sunk to its place.
        for (int i = 1, nextIndex = 2; i < nodes.size();) {
            ArchiveEntry prev = (ArchiveEntry) nodes.elementAt(i - 1);
            ArchiveEntry next = (ArchiveEntry) nodes.elementAt(i);
            if (entries.indexOf(prev) > entries.indexOf(next)) {
                nodes.removeElementAt(i - 1);
                nodes.insertElementAt(prev, i);
                if (--i == 0) {
                    i = nextIndex++;
                }
            } else {
                i = nextIndex++;
            }
        }
    }

    public final void extract(String[] fullPaths, String targetFolderPath, String rootPath, ProgressListener listener) throws IOException {
        // rootPath loses its leading slash so it can be compared with paths that had theirs
        // stripped as well.
        if (rootPath != null && rootPath.startsWith("/")) {
            rootPath = rootPath.substring(1);
        }
        if (!targetFolderPath.endsWith("/")) {
            throw new IllegalArgumentException("Output path is not a folder");
        }
        FifoQueue paths = new FifoQueue();
        for (int i = 0; i < fullPaths.length; ++i) {
            String path = fullPaths[ i];
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // Each selected path must lie under rootPath, because unpack cuts rootPath.length()
            // characters off the front.
            if (rootPath != null && !path.startsWith(rootPath)) {
                throw new IllegalArgumentException("Root path " + rootPath + " is not a folder containing file " + path);
            }
            ArchiveEntry entry = getNode(path);
            paths.addElement(entry);
            collectDescendants(paths, entry);
        }
        sortEntries(paths);
        for (; !paths.isEmpty();) {
            unpack(((ArchiveEntry) paths.pop()).path, listener, rootPath, targetFolderPath);
        }
    }

    private void collectDescendants(Vector files, ArchiveEntry parent) {
        if (!parent.isDirectory()) {
            return;
        }
        for (Enumeration e = parent.children.elements(); e.hasMoreElements();) {
            ArchiveEntry file = (ArchiveEntry) e.nextElement();
            // An item reached through two selected folders is queued once.
            if (!files.contains(file)) {
                files.addElement(file);
            }
            if (file.isDirectory()) {
                collectDescendants(files, file);
            }
        }
    }

    /**
     * Unpacks one item or folder.
     *
     * @param fileName full path of the item
     * @param targetFolder output folder path (ends in a slash)
     * @param rootPath root folder to be stripped from the start of the file's path
     */
    private void unpack(String fileName, ProgressListener listener, String rootPath, String targetFolder) throws IOException {
        Logger.getInstance().info("Unpacking " + fileName + " to folder " + targetFolder + " with root path " + rootPath);

        if (listener != null) {
            listener.onEntry(fileName, 0);
        }

        String relativePath = rootPath == null ? fileName : fileName.substring(rootPath.length());
        // The check uses the path as written under the target folder, so a ".." segment can't
        // place output above targetFolder.
        if (hasParentSegment(relativePath)) {
            throw new IOException("Entry path leads outside the output folder: " + fileName);
        }
        String path = targetFolder + relativePath;
        Unpacker.createDirectories(path);

        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            // Paths ending in "/" are folders. Their records hold no data, so only the folder is
            // created.
            if (fileName.endsWith("/")) { // Empty directory
                if (!file.exists()) {
                    file.mkdir();
                }
            } else {
                // Any existing file is deleted and created again, so no old bytes remain past the
                // new content.
                if (file.exists()) {
                    file.delete();
                }
                file.create();
                BufferedOutput output = null;
                try {
                    output = new BufferedOutput(file.openOutputStream(), bufferSize);
                    writeEntry(fileName, output);
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            }
        } finally {
            if (file != null) {
                file.close();
            }
        }

        // Runs after every item to free buffer memory between entries.
        System.gc();
    }

    private static boolean hasParentSegment(String path) {
        int start = 0;
        // Splits on both '/' and '\\' and flags a segment that is exactly "..": "a/../b" and
        // "a/.." match, "..a" does not.
        for (int i = 0; i <= path.length(); ++i) {
            if (i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\') {
                if (i - start == 2 && path.charAt(start) == '.' && path.charAt(start + 1) == '.') {
                    return true;
                }
                start = i + 1;
            }
        }
        return false;
    }

    protected final void openConnections() throws IOException {
        // At least one of archivePath and outputPath is needed. With no archivePath the archive is
        // written from scratch.
        if (archivePath == null && outputPath == null) {
            throw new EmptyPathException("You can't save the archive to nowhere");
        }
        if (inputConnection != null || outputConnection != null) {
            throw new IllegalStateException("Previous connections are still active");
        }
        if (archivePath == null) {
            inputConnection = null;
        } else {
            Logger.getInstance().info("Opening input connection to archive " + archivePath);
            inputConnection = (FileConnection) Connector.open(archivePath, Connector.READ_WRITE);
            // A source path that doesn't exist yet leaves inputConnection null, and writers then
            // have nothing to read.
            if (!inputConnection.exists()) {
                inputConnection.close();
                inputConnection = null;
            }
        }
        String target = outputPath == null ? archivePath : outputPath;
        // When output would overwrite the source, data is written to "<target>.tmp" first so the
        // source can still be read during the write. finishOperation later swaps the two files.
        replacingSource = target.equalsIgnoreCase(archivePath);
        if (replacingSource) {
            target += ".tmp";
        }
        Logger.getInstance().info("Opening output connection to archive " + target);
        outputConnection = (FileConnection) Connector.open(target);
        // Any leftover file at the target is removed so the output starts empty.
        if (outputConnection.exists()) {
            outputConnection.delete();
        }
        outputConnection.create();
    }

    protected final void finishOperation(boolean success) throws IOException {
        Logger.getInstance().info("Operation successful: " + success);
        if (outputConnection != null) {
            if (success) {
                if (replacingSource) {
                    Logger.getInstance().info("Destroying source file to replace with the temp");
                    // The source is deleted before the rename because the temp file takes its
                    // exact name.
                    if (inputConnection != null) {
                        inputConnection.delete();
                    }
                    Logger.getInstance().info("Replacing with temp file");
                    String name = outputConnection.getName();
                    outputConnection.rename(name.substring(0, name.length() - ".tmp".length()));
                }
                // After a save the written file becomes the archive, and the pending changes in
                // the index are cleared because they are now stored in it.
                archivePath = outputConnection.getURL();
                outputPath = null;
                pathIndex = new PathIndex();
            } else {
                Logger.getInstance().info("Deleting created file");
                // On failure the partly written output is deleted, and the source is left
                // unchanged.
                outputConnection.delete();
            }
            Logger.getInstance().info("Destroying output connection");
            outputConnection.close();
            outputConnection = null;
        }
        if (inputConnection != null) {
            Logger.getInstance().info("Destroying input connection");
            inputConnection.close();
            inputConnection = null;
        }
    }

    public void close() throws IOException {
        // Closing mid-operation discards any unfinished output file.
        if (outputConnection != null) {
            outputConnection.delete();
            outputConnection.close();
            outputConnection = null;
        }
        if (inputConnection != null) {
            inputConnection.close();
            inputConnection = null;
        }
    }

    /**
     * Counts all entries in the tree, folders included.
     *
     * @return the number of entries below the root
     */
    public final int countEntries() {
        return countDescendants(root);
    }

    private static int countDescendants(ArchiveEntry entry) {
        int result = 0;
        for (Enumeration e = entry.children.elements(); e.hasMoreElements();) {
            ArchiveEntry child;
            // Folders count themselves and everything below them: a folder holding two files adds
            // 3.
            if ((child = (ArchiveEntry) e.nextElement()).isDirectory()) {
                result += countDescendants(child);
            }
            ++result;
        }
        return result;
    }

    /**
     * Looks up the given path in pathIndex.
     *
     * @param path full path to look up
     * @return the matching EntryInfo object.
     */
    public final EntryInfo getEntryInfo(String path) {
        return pathIndex.getEntry(stripLeadingSlash(path));
    }

    public final String getArchivePath() {
        return archivePath == null ? outputPath : archivePath;
    }

    public final void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public final void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Names of the children of @param parent in the order they are written: directories first, each group sorted
     */
    protected static Enumeration sortedChildren(ArchiveEntry parent) {
        // Directories are written before files
        FifoQueue dirs = new FifoQueue();
        // Directories are returned before files, and each group is sorted on its own.
        FifoQueue files = new FifoQueue();

        Enumeration names = parent.children.keys();
        while (names.hasMoreElements()) {

            String name = (String) names.nextElement();
            if (name.endsWith("/")) dirs.addElement(name);
            else files.addElement(name);
        }

        SortUtils.sortStrings(dirs);
        SortUtils.sortStrings(files);

        return new ConcatEnumeration(dirs, files);
    }
}
