package unnamed;

/**
 * This class holds the OS names.
 */
public final class HostOsNames {

	private static final String[] OS_NAMES = new String[] { "FAT", "Amiga", "VMS", "Unix", "VM/CMS", "Atari TOS", "HPFS",
			"Macintosh", "Z-System", "CP/M", "TOPS-20", "NTFS", "QDOS", "Acorn RISCOS" };
}
