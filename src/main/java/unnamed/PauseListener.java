package unnamed;

public interface PauseListener {

	void onPauseChanged(int pauseStatus);
}
