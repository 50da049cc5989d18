package unnamed;

public class PackingThread {
}
