package unnamed;

/**
 * Header that keeps two flag bits of an entry.
 * 
 */
public final class EntryFlags extends RarBlockHeader {
	
	/**
	 * Flag bits 0x2 and 0x8
	 */
	boolean compressionOption, hasDataDescriptor;
	
	/**
	 * Default constructor
	 * 
	 * @param code The value passed to the header
	 * @param flags The flag data
	 */
	public EntryFlags(int code, int flags) {
		super(123, code);
		compressionOption = (flags & 2) != 0;
		hasDataDescriptor = (flags & (0x4 << 1)) != 0;
	}

}
