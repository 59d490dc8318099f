/*
 * Names the two protocols on the ASM side, as a plain enum.
 */
package com.dorrotro.android.client.asm.sdk;

public enum ProtocolType {
	OSTP,
	UAF
}
