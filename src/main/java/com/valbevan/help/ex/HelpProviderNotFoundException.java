/*
 * Thrown when a provider class cannot be found, instantiated or accessed; it extends Exception
 * directly, so a HelpException handler does not catch it.
 */
package com.valbevan.help.ex;

public class HelpProviderNotFoundException extends Exception
{

	public HelpProviderNotFoundException() {
		super();
	}

	public HelpProviderNotFoundException(String message) {
		super(message);
	}

	public HelpProviderNotFoundException(Throwable cause) {
		super(cause);
	}

	public HelpProviderNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
