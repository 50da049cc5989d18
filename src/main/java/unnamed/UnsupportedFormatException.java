package unnamed;

public class UnsupportedFormatException {
}
