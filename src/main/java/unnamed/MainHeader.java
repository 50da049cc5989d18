package unnamed;

/**
 * Main archive header.
 */
public final class MainHeader extends BlockHeader2 {

	boolean readOnly;

	boolean hidden;

	boolean system;

	public MainHeader(final int headFlags, final int headSize) {
		super(0x73, headFlags);
		readOnly = (headSize & 0x00000001) != 0;
		hidden = (headSize & 0x00000008) != 0;
		system = (headSize & 0x00000080) != 0;
	}
}
