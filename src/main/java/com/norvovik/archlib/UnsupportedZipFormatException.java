package com.norvovik.archlib;

/**
 * Thrown when the ZIP format used in a particular stream is not supported.
 * 
 * 
 */
public class UnsupportedZipFormatException extends ZipException {

	public UnsupportedZipFormatException() {
	}

	public UnsupportedZipFormatException(String s) {
		super(s);
	}

	

}
