package unnamed;

public class LengthModel {
}
