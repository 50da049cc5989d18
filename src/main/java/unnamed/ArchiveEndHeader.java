package unnamed;

/**
 * End of archive header; its flags say which fields follow.
 * 
 */
public final class ArchiveEndHeader extends RarBlockHeader {
	
	/**
	 * Flag bits 0x2 (data CRC) and 0x8 (volume number)
	 */
	boolean hasDataCrc, hasVolumeNumber;
	
	/**
	 * Default constructor
	 * 
	 * @param headSize The size of the header
	 * @param flags The flag data
	 */
	public ArchiveEndHeader(int headSize, int flags) {
		super(0x7B, headSize);
		hasDataCrc = (flags & 2) != 0;
		hasVolumeNumber = (flags & 0x08) != 0;
	}

}
