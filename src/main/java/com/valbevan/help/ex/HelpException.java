/*
 * Checked base exception for the help classes, offering the four standard message and cause
 * constructors of Exception.
 */
package com.valbevan.help.ex;

public class HelpException extends Exception {

	public HelpException() {
		super();
	}

	public HelpException(String message) {
		super(message);
	}

	public HelpException(Throwable cause) {
		super(cause);
	}

	public HelpException(String message, Throwable cause) {
		super(message, cause);
	}

}
