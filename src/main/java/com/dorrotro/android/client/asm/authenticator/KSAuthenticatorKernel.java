package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.authenticator.AKException;

/**
 * Native kernel whose keys are kept by the authenticator's key store.
 */
public abstract class KSAuthenticatorKernel extends FpAuthenticatorKernel {

	public KSAuthenticatorKernel() throws AKException {
		super();
	}

	public KSAuthenticatorKernel(Context context, IMatcher matcher) throws AKException {
		super(context, matcher);
	}
}
