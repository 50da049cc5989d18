package unnamed;

/**
 * An item of a tar archive as its header describes it. The header of an item added on the phone
 * names the phone's platform as the owner.
 */
public final class TarFileEntry extends ArchiveEntry {

	/** Owner name of the header (the platform for items added on the phone), <i>null</i> if none */
	String owner;
	/** Permission bits */
	int mode;

	public TarFileEntry(String name, String owner) {
		super(name);
		this.owner = owner;
		this.mode = name.endsWith("/") ? 0755 : 0644;
	}
}
