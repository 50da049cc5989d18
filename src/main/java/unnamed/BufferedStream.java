package unnamed;

public class BufferedStream extends CountingInputStream {
}
