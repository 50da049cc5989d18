package com.norvovik.deflib;

/**
 * Indicates a Huffman code that is not in the table.
 * 
 */
public class HuffmanCodeException extends CompressedDataException {

	public HuffmanCodeException(String message) {
		super(message);
	}
}
