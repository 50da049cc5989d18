package com.norvovik.deflib;

import java.io.IOException;

/**
 * Indicates that bytes past the end of the compressed data were read and can't be returned.
 * 
 */
public class ExtraBytesReadException extends IOException {

	public ExtraBytesReadException(String message) {
		super(message);
	}
}
