package unnamed;

public interface AppHost {

	void accept(int token);
}
