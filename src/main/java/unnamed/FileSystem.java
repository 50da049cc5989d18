package unnamed;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A folder tree the file browser lists and edits: the phone's file system or an archive
 * 
 */
public interface FileSystem	{
    public abstract Enumeration enumerate(String path) throws IOException;
    public abstract boolean canCreateFolder(String path);
    public abstract boolean canDelete(String path);
    public abstract void createFolder(String path, String name) throws IOException;
    public abstract void delete(String path) throws IOException;
}
