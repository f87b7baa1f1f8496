/*
 * Thrown when a help provider or catalog cannot be configured; it is a HelpException, so handlers
 * for that type also catch it.
 */
package com.valbevan.help.ex;

public class HelpConfigurationException extends HelpException {

	public HelpConfigurationException() {
		super();
	}

	public HelpConfigurationException(String message) {
		super(message);
	}

	public HelpConfigurationException(Throwable cause) {
		super(cause);
	}

	public HelpConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
