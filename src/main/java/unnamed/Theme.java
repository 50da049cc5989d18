package unnamed;

/**
 * Colours of the canvas screens.
 */
public final class Theme {

	public static final int foreground = 0xFFFFFF;
	public static final int textColor = 0xFFFFFF;
	public static final int titleColor = 0xFFCC00;
	public static final int lineColor = 0x808080;
	public static final int dimColor = 0x606060;
	public static final int highlightColor = 0x3366CC;
	public static final int selectedTextColor = 0xFFFFFF;
	public static final int shadeColor = 0x303030;

	private Theme() {
	}
}
