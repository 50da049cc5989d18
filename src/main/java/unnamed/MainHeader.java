/*
 * Main archive block header of type 0x73, whose flag bits 0x01, 0x08 and 0x80 set the split, solid
 * and encrypted fields.
 */
package unnamed;

/**
 * Main archive header.
 */
public final class MainHeader extends RarBlockHeader {

	boolean isSplit;

	boolean solid;

	boolean isEncrypted;

	public MainHeader(final int headSize, final int headFlags) {
		super(0x73, headSize);
		isSplit = (headFlags & 0x00000001) != 0;
		solid = (headFlags & 0x00000008) != 0;
		isEncrypted = (headFlags & 0x00000080) != 0;
	}
}
