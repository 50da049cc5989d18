package unnamed;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Can be implemented for representation of different types of preferences store
 * 
 */
public interface KeyValueStore	{
    public abstract Enumeration enumerate(String s) throws IOException;
    public abstract boolean contains(String s);
    public abstract boolean delete(String s);
    public abstract void store(String s, String s1) throws IOException;
    public abstract void clear(String s) throws IOException;
}
