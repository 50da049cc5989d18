package unnamed;

public class BufferedOutput {
}
