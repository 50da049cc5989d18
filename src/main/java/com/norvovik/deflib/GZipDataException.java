package com.norvovik.deflib;

/**
 * Indicates a problem with GZIP data.
 * 
 */
public class GZipDataException extends CompressedDataException {

	public GZipDataException() {
	}

	public GZipDataException(String message) {
		super(message);
	}

	

}
