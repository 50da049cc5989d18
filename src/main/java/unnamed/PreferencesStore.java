package unnamed;

public class PreferencesStore {
}
