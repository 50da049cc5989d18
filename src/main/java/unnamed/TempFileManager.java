/*
 * Creates files under a root directory through the file connection API and switches to a tmpN_
 * name when a file already exists. Each created name is kept on a stack so that deleteLastFile and
 * deleteAll remove files newest first. A separate static helper creates an object from a class
 * name.
 */
package unnamed;

import java.io.IOException;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class TempFileManager
{
    /**
     * Names are appended directly, so this needs a trailing separator.
     */
    public String rootPath;
    private Stack createdNames;


    public TempFileManager(String baseDirectory)
    {
        createdNames = new Stack();
        rootPath = baseDirectory;
    }


    public final FileConnection createFile(String name) throws IOException
    {
        Unpacker.createDirectories("file://" + rootPath);
        FileConnection tmp =
            (FileConnection) Connector.open("file://" + rootPath + name);
        if (tmp.exists())
        {
            tmp.close();
            tmp = uniqueTempFile(name);
        }
        try
        {
            tmp.create();
        }
        catch (IOException e)
        {
            tmp.close();
            // The connection is closed before rethrowing so a failed create leaves nothing open.
            throw e;
        }
        // The same name is pushed only once, so deleteAll deletes it at most once.
        if (!createdNames.contains(tmp.getName()))
            createdNames.push(tmp.getName());
        return tmp;
    }


    private FileConnection uniqueTempFile(String name) throws IOException
    {
        FileConnection tmp = null;
        // Tries tmp1_, tmp2_ and so on, closing each taken candidate, e.g. with a.txt and
        // tmp1_a.txt present it returns tmp2_a.txt still open.
        for (int i = 1; true; i++)
        {
            if (tmp != null)
                tmp.close();
            tmp =
                (FileConnection) Connector.open("file://" + rootPath + "tmp"
                                                + i + "_" + name);
            if (!tmp.exists())
                break;
        }
        return tmp;
    }


    public final void deleteLastFile() throws IOException
    {
        if (createdNames.empty())
            return;
        // The name is popped before deletion, so a failing delete drops it from the stack and also
        // ends deleteAll.
        Unpacker.deleteFile("file://" + rootPath + createdNames.pop());
    }


    public final void deleteAll() throws IOException
    {
        while (true)
        {
            if (createdNames.empty())
                break;
            deleteLastFile();
        }
    }


    public TempFileManager()
    {
    }


    public static Object instantiate(String className)
    {
        Object result = null;
        try
        {
            // Needs a public no-argument constructor, and on any of the three caught failures it
            // returns null after logging.
            result = Class.forName(className).newInstance();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            System.err.println("Class " + className + " wasn't found");
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
            System.err.println("Class " + className
                               + " was found, but fails to instantiate");
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            System.err.println("Class " + className
                               + " was found, but fails to initialize");
        }
        return result;
    }
}
