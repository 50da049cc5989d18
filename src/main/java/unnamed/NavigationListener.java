package unnamed;

public interface NavigationListener {

	void onMenuAction(int action);
}
