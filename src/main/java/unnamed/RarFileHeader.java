package unnamed;

/**
 * File header of a RAR archive.
 */
public class RarFileHeader extends RarBlockHeader {

	/** Position of the header in the archive */
	long headerOffset;
	/** Size of the packed data */
	long packSize;
	/** Size of the unpacked data */
	long unpackSize;
	/** Version needed to unpack: the compression method (20, 26, 29, 36) */
	int unpackVersion;
	/** Packing method, 0x30 (48) for stored data */
	int method;
	String fileName;
	/** Flags: high size words (0x100), Unicode name (0x200), salt (0x400), extended time (0x1000) */
	boolean hasHighSize, unicodeName, hasSalt, hasExtendedTime;
	/** Encrypted (0x04) */
	boolean encrypted;
	/** All three dictionary bits (0xE0) */
	boolean directory;
	RarExtendedTime modifyTime, createTime, accessTime, archiveTime;

	public RarFileHeader(int headSize, long offset, int flags, long packedSize) {
		super(0x74, headSize);
		headerOffset = offset;
		packSize = packedSize;
		encrypted = (flags & 0x04) != 0;
		directory = (flags & 0xE0) == 0xE0;
		hasHighSize = (flags & 0x100) != 0;
		unicodeName = (flags & 0x200) != 0;
		hasSalt = (flags & 0x400) != 0;
		hasExtendedTime = (flags & 0x1000) != 0;
	}
}
