package com.norvovik.archlib;

/**
 * The common superclass for {@code archlib} exceptions that result from 
 * malformed data.
 * 
 */
public class ParseException extends Exception {

	public ParseException() {
	}

	public ParseException(String s) {
		super(s);
	}

}
