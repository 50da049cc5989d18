package unnamed;

public class ScrollingText {
}
