package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Performs some utility operations on paths and extensions.
 * Paths use <code>/</code> as separator.
 */
public final class PathUtil {

	/**
	 * These extensions are returned whole, so "a.tar.gz" gives "tar.gz". Matching is
	 * case-sensitive.
	 */
	private static String[] compoundExtensions = {"tar.gz"};

	/**
	 * Counts occurrences of a character.
	 *
	 * @param str          string where characters are searched.
	 * @param c            character to search.
	 * @return count of occurrences of given character in given string.
	 */
	public static int countChar(final String str,
								final char c) {
		// value starts at -1 because the loop runs once more than there are matches. "a\nb\n"
		// gives 2, and "" gives 0.
		int value = -1;
		int i = -1;
		do {
			value++;
		} while ((i = str.indexOf(c, i + 1)) != -1);
		return value;
	}

	/**
	 * Attempt to truncate path if it is not fit in width.
	 * Leading elements which don't fit are replaced with
	 * three dots (<code>...</code>), the last element is always kept.
	 * If after such process path still wouldn't be fit
	 * in width, it'll be truncated with three dots at the end.
	 *
	 * @param text string to truncate.
	 * @param font font used in {@link javax.microedition.lcdui.Graphics#drawString(String, int, int, int) drawString} method.
	 * @param width width of the area painted to.
	 * @return the path itself if it fits in width, otherwise the truncated string.
	 */
	public static String truncatePath(String text, final Font font, int width) {
		// text must be non-empty. Elements are added back from the end while they fit, so "/a/b/c"
		// becomes "/.../c", then "/.../b/c".
		if (font.stringWidth(text) <= width) return text;
		final int slashWidth = font.stringWidth("/");
		int slashCount = countChar(text, '/');
		final boolean absolute = text.charAt(0) == '/';
		// slashCount ends up as the number of separators between elements. A leading or trailing
		// slash is not counted.
		if (absolute) slashCount--;
		final boolean directory = text.charAt(text.length() - 1) == '/';
		if (directory) {
			slashCount--;
			// The trailing slash is dropped and its width reserved, so it can be re-added at the
			// end.
			width -= slashWidth; // slash removed
			text = text.substring(0, text.length() - 1);
		}
		String shortened = text;
		final StringBuffer buffer = new StringBuffer();
		if (slashCount > 0) {
			int currentIndex = text.lastIndexOf('/');
			if (absolute) buffer.append('/');
			buffer.append("...");
			buffer.append(text.substring(currentIndex));
			shortened = buffer.toString();
			if (font.stringWidth(shortened) <= width && slashCount > 0) {
				slashCount--;
				while (slashCount > 0) {
					final int nextIndex = text.lastIndexOf('/', currentIndex - 1);
					// Inserts just after "..." (after "/..." for absolute paths), so earlier
					// elements go in front of those already restored.
					buffer.insert(absolute ? "...".length() + 1 : "...".length(),
							text.substring(nextIndex, currentIndex));
					slashCount--;
					if (font.stringWidth(buffer.toString()) <= width) {
						shortened = buffer.toString();
					} else {
						break;
					}
					currentIndex = nextIndex;
				}
			}
		}
		// Applies when even the last element alone is too wide.
		shortened = truncateText(shortened, font, width);
		return directory ? shortened + "/" : shortened;
	}

	/**
	 * If the string width exceeds the maximum allowed,
	 * it is truncated with three dots (<code>...</code>)
	 * in such a way that its width is
	 * maximum possible and is less or equal to given.
	 *
	 * @param str   string to shorten.
	 * @param font  font used to draw the string.
	 * @param width maximum string width.
	 * @return the source string if it is fit in width or a truncated version.
	 */
	public static String truncateText(final String str, final Font font, final int width) {
		if (font.stringWidth(str) <= width) {
			return str;
		}
		final int dotsSize = font.stringWidth("...");
		final StringBuffer buffer = new StringBuffer(str);
		// width must be at least the width of "...". Otherwise the buffer runs empty before the
		// loop ends.
		while (font.stringWidth(buffer.toString()) + dotsSize > width) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		return buffer.toString() + "...";
	}

	/**
	 * Returns the file name of given path.
	 * A trailing separator is kept.
	 *
	 * @param path path to the file
	 * @return file name without path, <code>path</code> overall if it
	 * doesn't contain a separator.
	 */
	public static String getFileName(final String path) {
		if (path == null) {
			throw new NullPointerException("Path to the file can't be null");
		}

		// With a trailing slash the search starts before it, so "/a/b/" gives "b/".
		int separatorPos = path.endsWith("/")
				? path.lastIndexOf('/', path.length() - 2)
				: path.lastIndexOf('/');

		return separatorPos < 0 ? path : path.substring(separatorPos + 1);
	}

	/**
	 * Retrieves file extension disregarding any directory separators.
	 *
	 * @param filename   full path to the file.
	 * @return extension without leading dot. For example, for
	 * <code>/file.txt</code> (and many similar) <code>txt</code> will be returned.
	 * If <code>filename</code> has no extension, <code>null</code> will be returned.
	 * @throws NullPointerException if <code>filename</code> is <code>null</code>.
	 */
	public static String getExtension(final String filename) {
		return getExtensionWithDot(filename, false);
	}

	/**
	 * Retrieves file extension disregarding any directory separators.
	 *
	 * @param filename   full path to the file.
	 * @param withDot <code>true</code> if the leading dot should
	 * be included in the output.
	 * @return extension, with leading dot only if <code>withDot</code> is set. For example, for
	 * <code>/file.txt</code> (and many similar) <code>txt</code> or <code>.txt</code> will be returned.
	 * If <code>filename</code> has no extension, <code>null</code> will be returned.
	 * @throws NullPointerException if <code>filename</code> is <code>null</code>.
	 */
	public static String getExtensionWithDot(final String filename, final boolean withDot) {
		if (filename == null) {
			throw new NullPointerException("Filename can't be null");
		}

		final int index = filename.lastIndexOf('.');

		if (index == -1) {
			return null;
		}

		// size counts the characters after the last dot, plus one with the dot. "file." without
		// the dot gives 0 and so null.
		int size = filename.length() - index - (withDot ? 0 : 1);
		// special case for dots at the end of filenames
		if (size <= 0) return null;

		// special cases for some compound extensions
		final boolean compound = endsWithAny(filename, compoundExtensions);

		String extension;
		if (compound) {
			// Looks for the dot before the compound part. For "x.tar.gz" without the dot, size 2
			// finds the dot at 1, size becomes 7, and the result is "tar.gz".
			int headIndex = filename.lastIndexOf('.', filename.length() - size - 2);
			size = filename.length() - headIndex;
			extension = filename.substring(filename.length() - (size - (withDot ? 0 : 1)), filename.length());
		} else {
			extension = filename.substring(filename.length() - size);
		}
		return extension;
	}

	/**
	 * Trims file extension (from the first dot).
	 *
	 * @param filename full path to the file.
	 * @return the part before the first dot. For example, for <code>/file.txt</code>
	 * <code>/file</code> will be returned. If given
	 * <code>filename</code> has no dot, <code>filename</code> itself
	 * will be returned.
	 */
	public static String getBaseName(final String filename) {
		// Cuts at the first dot anywhere in the path, so "/d.x/f.txt" gives "/d".
		final int index = filename.indexOf('.');
		return index == -1 ? filename : filename.substring(0, index);
	}

	/**
	 * Tells whether the name ends with one of the patterns, ignoring case.
	 */
	public static boolean matches(String name, String[] patterns) {
		// Both sides are lower-cased, so the suffix test ignores case.
		String lowerName = name.toLowerCase();
		for (int i = 0; i < patterns.length; i++) {
			if (lowerName.endsWith(patterns[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null value matches nothing. Array entries must be non-null.
	 */
	public static boolean containsIgnoreCase(String value, String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return index of the value in the array or -1
	 */
	public static int indexOf(String value, String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Case-sensitive suffix test.
	 */
	public static boolean endsWithAny(String name, String[] endings) {
		for (int i = 0; i < endings.length; i++) {
			if (name.endsWith(endings[i])) {
				return true;
			}
		}
		return false;
	}

	private PathUtil() {
	}
}
