package unnamed;

public interface CommandFilter {
}
