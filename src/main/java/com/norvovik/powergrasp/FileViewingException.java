package com.norvovik.powergrasp;

/**
 * Indicates an opened file can't be shown. CLDC keeps no cause in its
 * exceptions, so the reason is kept in {@link #cause}.
 */
public class FileViewingException extends RuntimeException {

	/**
	 * The exception that made the file unviewable, <code>null</code> if none.
	 */
	public final Throwable cause;

	public FileViewingException() {
		this(null);
	}

	public FileViewingException(Throwable cause) {
		super(cause == null ? null : cause.getMessage());
		this.cause = cause;
	}
}
