package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;

import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.authenticator.AKException;

import java.util.Map;

/**
 * Kernel of a UAF authenticator whose work is done by a native library. Subclasses load the
 * library and hand its calls on through performInitJni and performProcessJni.
 */
public abstract class FpAuthenticatorKernel extends AuthenticatorKernel {

	private static final String TAG = FpAuthenticatorKernel.class.getSimpleName();

	protected Context context;
	protected IMatcher matcher;
	private String label;

	public FpAuthenticatorKernel() throws AKException {
		this(null, null);
	}

	/**
	 * The label comes from the library's initialization and keys the descriptor's AAID map.
	 */
	public FpAuthenticatorKernel(Context context, IMatcher matcher) throws AKException {
		this.context = context;
		this.matcher = matcher;
		label = performInitJni(false);
		if (label == null || label.isEmpty()) {
			Logger.e(TAG, "initJni returned null or empty AAID label");
			throw new AKException("initJni is failed");
		}
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public boolean postProcess() {
		return true;
	}

	@Override
	public byte[] processRequestJni(byte[] request, Map<AKDataKeys, Object> data) throws AuthenticatorException {
		byte[] response = performProcessJni(request);
		if (response == null) {
			throw new AuthenticatorException("Authenticator returned no response");
		}
		return response;
	}

	public abstract byte[] performProcessJni(byte[] requestBytes);

	protected abstract String performInitJni(boolean force);
}
