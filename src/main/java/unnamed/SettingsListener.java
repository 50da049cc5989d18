/*
 * Callback interface for reacting when settings have changed.
 */
package unnamed;

public interface SettingsListener {
	
	public void onSettingsChanged();
}
