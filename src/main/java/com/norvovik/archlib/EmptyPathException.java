package com.norvovik.archlib;

/**
 * Thrown when a path is empty when it was expected to be non-empty.
 * 
 */
public class EmptyPathException extends IllegalStateException {

	public EmptyPathException() {
	}

	public EmptyPathException(String s) {
		super(s);
	}

	

}
