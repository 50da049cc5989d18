package unnamed;

public class PlatformFile {
}
