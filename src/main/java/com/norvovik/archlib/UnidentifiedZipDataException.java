package com.norvovik.archlib;

/**
 * Thrown when ZIP data can't be identified.
 * 
 * 
 */
public class UnidentifiedZipDataException extends ZipException {

	public UnidentifiedZipDataException() {
	}
	

	public UnidentifiedZipDataException(String s) {
		super(s);
	}



}
