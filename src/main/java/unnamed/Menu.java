package unnamed;

public class Menu {
}
