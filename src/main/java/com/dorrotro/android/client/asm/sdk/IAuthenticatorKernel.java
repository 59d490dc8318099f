package com.dorrotro.android.client.asm.sdk;

import java.util.Map;

/**
 * An authenticator kernel takes a binary authenticator command and returns its binary response.
 */
public interface IAuthenticatorKernel {

	/**
	 * Keys of the data the ASM hands to the kernel beside the command.
	 */
	enum AKDataKeys {
		CALLER_PACKAGE,
		MATCHER_OUT_PARAMS,
	}

	byte[] processRequest(byte[] request, Map<AKDataKeys, Object> data) throws AuthenticatorException;

	IAKDigestMethod getDigestMethod();

	boolean postProcess();
}
