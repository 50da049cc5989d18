package unnamed;

public class BitInputStream extends java.io.InputStream {
}
