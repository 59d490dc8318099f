package com.dorrotro.android.client.asm.core.uaf;

import android.content.Context;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDescriptor;
import com.dorrotro.android.uaf.asmcore.UafAsm;

/**
 * Creates the ASM for a calling package, with the app's fingerprint authenticator: the generic AK
 * selector and the DDS matcher, whose kernel reports the AAID as its label.
 */
public class AsmFactory {

	private static final String AAID = "DAB8#0031";
	private static final AuthenticatorDescriptor DESCRIPTOR = new AuthenticatorDescriptor(
			"com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector",
			"jp.norvemex.asm_stdfp.DDSASMMatcher",
			AAID,
			new IAuthenticatorDescriptor.AAIDInfo(AAID, "Fingerprint", "Fingerprint authenticator"));

	private final Context context;

	public AsmFactory(Context context) {
		this.context = context;
	}

	public UafAsm createAsmInstance(String callerPackage) {
		return new UafAsm(context, callerPackage, DESCRIPTOR);
	}
}
