package com.norvovik.archlib;

/**
 * Thrown when RAR data can't be identified.
 * 
 */
public class UnidentifiedRarDataException extends RarException {

	
	public UnidentifiedRarDataException() {
	}

	

	public UnidentifiedRarDataException(String s) {
		super(s);
	}



}
