package unnamed;

public class CodingState {
}
