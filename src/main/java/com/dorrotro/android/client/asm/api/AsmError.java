package com.dorrotro.android.client.asm.api;

/**
 * ASM outcomes with their UAF ASM status codes (FIDO UAF ASM API) and the codes of the OSTP
 * transaction screen.
 */
public enum AsmError {
	SUCCESS(0x00, 0),
	FAILURE(0x01, 1),
	ACCESS_DENIED(0x02, 2),
	CANCELED(0x03, 3),
	CANNOT_RENDER_TRANSACTION_CONTENT(0x04, 4),
	KEY_DISAPPEARED_PERMANENTLY(0x09, 9),
	USER_LOCKOUT(0x10, 16),
	USER_NOT_ENROLLED(0x11, 17),
	UPDATE(0x01, 32);

	private final short uafCode;
	private final int ostpCode;

	AsmError(int uafCode, int ostpCode) {
		this.uafCode = (short) uafCode;
		this.ostpCode = ostpCode;
	}

	public short getUafCode() {
		return uafCode;
	}

	public int getOstpCode() {
		return ostpCode;
	}
}
