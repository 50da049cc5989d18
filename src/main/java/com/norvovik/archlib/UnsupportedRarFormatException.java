package com.norvovik.archlib;

/**
 * Thrown when the RAR format used in a particular stream is not supported.
 * 
 * 
 */
public class UnsupportedRarFormatException extends RarException {

	public UnsupportedRarFormatException() {
	}

	public UnsupportedRarFormatException(String s) {
		super(s);
	}

}
