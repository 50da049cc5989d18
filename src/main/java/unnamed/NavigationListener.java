package unnamed;

public interface NavigationListener {

	void handle(int action);
}
