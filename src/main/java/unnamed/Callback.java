package unnamed;

public interface Callback {
	
	public void onSettingsChanged();
}
