package unnamed;

public interface ComboListener {

	void onCombo(int combo);
}
