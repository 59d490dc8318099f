package com.dorrotro.authenticator;

/**
 * Thrown when an authenticator kernel cannot be set up.
 */
public class AKException extends Exception {
	public AKException(String message) {
		super(message);
	}
}
