package com.norvovik.archlib;

/**
 * For ZIP archive errors.
 * 
 */
public class ZipException extends ParseException {

	public ZipException() {
	}

	public ZipException(String s) {
		super(s);
	}

	
}
