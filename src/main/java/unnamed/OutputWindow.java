package unnamed;

public class OutputWindow {
}
