/*
 * Checked exception that carries an AsmError beside its message, for callers to read.
 */
package com.dorrotro.android.client.asm.api;

public class AsmException extends Exception {
	private final AsmError error;

	public AsmException(AsmError error, String message) {
		super(message);
		this.error = error;
	}

	public AsmError getError() {
		return error;
	}
}
