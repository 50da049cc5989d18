package unnamed;

public class GzipPacker {
}
