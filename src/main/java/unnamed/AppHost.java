package unnamed;

public interface AppHost {

	void notifyState(int token);
}
