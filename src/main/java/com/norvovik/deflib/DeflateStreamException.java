package com.norvovik.deflib;

/**
 * Indicates a Deflate-compressed block of data is invalid and can't be 
 * processed.
 * 
 */
public class DeflateStreamException extends CompressedDataException {

	public DeflateStreamException() {
	}

	public DeflateStreamException(String message) {
		super(message);
	}

	

}
