package unnamed;

/**
 * File header of a RAR archive.
 */
public class RarFileHeader extends BlockHeader2 {

	/** Position of the header in the archive */
	long packSize;
	/** Size of the packed data */
	long unpackSize;
	/** Size of the unpacked data */
	long dataOffset;
	/** Version needed to unpack: the compression method (20, 26, 29, 36) */
	int osVersion;
	/** Packing method, 0x30 (48) for stored data */
	int attributes;
	String fileName;
	/** Flags: high size words (0x100), Unicode name (0x200), salt (0x400), extended time (0x1000) */
	boolean splitBefore, splitAfter, extTime, hasComment;
	/** Encrypted (0x04) */
	boolean salted;
	/** All three dictionary bits (0xE0) */
	boolean directory;
	RarExtendedTime createTime, accessTime, modifyTime, archiveTime;

	public RarFileHeader(int headSize, long offset, int flags, long packedSize) {
		super(0x74, headSize);
		packSize = offset;
		unpackSize = packedSize;
		salted = (flags & 0x04) != 0;
		directory = (flags & 0xE0) == 0xE0;
		splitBefore = (flags & 0x100) != 0;
		splitAfter = (flags & 0x200) != 0;
		extTime = (flags & 0x400) != 0;
		hasComment = (flags & 0x1000) != 0;
	}
}
