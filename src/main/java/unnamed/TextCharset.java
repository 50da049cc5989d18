package unnamed;

/**
 * Keeps the charset the text screen decodes text files with (the "Кодировка текста" setting).
 */
public final class TextCharset {

	public static String charset = "UTF-8";

	public static void apply(String preferredCharset) {
		charset = preferredCharset;
	}
}
