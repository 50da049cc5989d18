package unnamed;

import java.util.Enumeration;

/**
 * Can be implemented for representation of different types of preferences store
 * 
 */
public interface KeyValueStore	{
    public abstract Enumeration enumerate(String s);
    public abstract boolean contains(String s);
    public abstract boolean delete(String s);
    public abstract void store(String s, String s1);
    public abstract void clear(String s);
}
