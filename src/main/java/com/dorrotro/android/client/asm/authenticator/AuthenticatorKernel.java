/*
 * Base for authenticator kernels: subclasses supply a label and the request handler, while this
 * class forwards requests to it and keeps one digest method per instance.
 */
package com.dorrotro.android.client.asm.authenticator;

import com.dorrotro.android.client.asm.core.AKDigestMethod;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;

import java.util.Map;

public abstract class AuthenticatorKernel implements IAuthenticatorKernel {

	private IAKDigestMethod digestMethod = new AKDigestMethod();

    public abstract String getLabel();

	@Override
	public byte[] processRequest(byte[] request, Map<AKDataKeys, Object> data) throws AuthenticatorException {
		// Any exception from the handler, checked or not, is rethrown as AuthenticatorException
		// carrying only its toString text.
		try {
			return processRequestJni(request, data);
		}catch(Exception e){
			throw new AuthenticatorException(e.toString());
		}
	}
	
	public abstract byte[] processRequestJni(byte[] request, Map<AKDataKeys, Object> data) throws AuthenticatorException;

	@Override
	public IAKDigestMethod getDigestMethod() {
		return this.digestMethod;
	}

}
