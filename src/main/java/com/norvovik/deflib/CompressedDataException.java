package com.norvovik.deflib;

import java.io.IOException;

/**
 * Indicates compressed data that can't be decoded.
 * 
 */
public class CompressedDataException extends IOException {

	public CompressedDataException() {
	}

	public CompressedDataException(String message) {
		super(message);
	}
}
