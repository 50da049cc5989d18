package unnamed;

/**
 * Main archive header.
 */
public final class MainHeader extends BlockHeader2 {

	boolean isSplit;

	boolean solid;

	boolean isEncrypted;

	public MainHeader(final int headFlags, final int headSize) {
		super(0x73, headFlags);
		isSplit = (headSize & 0x00000001) != 0;
		solid = (headSize & 0x00000008) != 0;
		isEncrypted = (headSize & 0x00000080) != 0;
	}
}
