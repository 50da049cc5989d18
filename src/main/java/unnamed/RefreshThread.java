package unnamed;

public class RefreshThread {
}
