package com.norvovik.archlib;

/**
 * For RAR archive errors.
 * 
 */
public class RarException extends ParseException {

	public RarException() {
	}

	public RarException(String s) {
		super(s);
	}

	
}
