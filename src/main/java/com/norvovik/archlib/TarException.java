package com.norvovik.archlib;

/**
 * For TAR archive errors.
 * 
 */
public class TarException extends ParseException {

	public TarException() {
	}

	public TarException(String s) {
		super(s);
	}

	
}
