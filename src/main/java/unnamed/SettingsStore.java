package unnamed;

public final class SettingsStore extends TempFolderForm {
}
