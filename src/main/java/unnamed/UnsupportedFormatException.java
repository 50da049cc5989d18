package unnamed;

import java.io.IOException;

/**
 * Thrown when the packed data uses a part of the RAR format that can't be decoded.
 */
public class UnsupportedFormatException extends IOException {

	public UnsupportedFormatException(String s) {
		super(s);
	}
}
