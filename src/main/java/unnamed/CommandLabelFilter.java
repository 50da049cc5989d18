package unnamed;

public interface CommandLabelFilter {
}
