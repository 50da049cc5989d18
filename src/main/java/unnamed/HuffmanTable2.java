package unnamed;

public class HuffmanTable2 {
}
