package unnamed;

public class SettingsScreen {
}
