/*
 * Checked exception carrying only a message, declared by kernel request processing.
 */
package com.dorrotro.android.client.asm.sdk;

public class AuthenticatorException extends Exception {
	public AuthenticatorException(String message) {
		super(message);
	}
}
