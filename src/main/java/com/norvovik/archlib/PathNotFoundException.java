package com.norvovik.archlib;

/**
 * Thrown when a given path isn't present.
 * 
 */
public class PathNotFoundException extends IllegalArgumentException {

	public PathNotFoundException() {
	}
	
}
