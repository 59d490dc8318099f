/*
 * Gives the AAID info and the kernel of one selected authenticator.
 */
package com.dorrotro.android.client.asm.sdk;

public interface IAKSelector {
	IAuthenticatorDescriptor.AAIDInfo getAAIDInfo();

	IAuthenticatorKernel getAuthenticatorKernel();
}
