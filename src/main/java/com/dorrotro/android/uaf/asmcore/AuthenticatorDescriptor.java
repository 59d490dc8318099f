package com.dorrotro.android.uaf.asmcore;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * One authenticator as the ASM loads it: its AK selector and matcher classes, created by name,
 * and its AAID keyed by the kernel's label.
 */
public class AuthenticatorDescriptor implements IAuthenticatorDescriptor {
	public final String akSelectorClass;
	public final String matcherClass;
	private final Map<String, AAIDInfo> aaidInfo = new HashMap<>();

	public AuthenticatorDescriptor(String akSelectorClass, String matcherClass, String label, AAIDInfo info) {
		this.akSelectorClass = akSelectorClass;
		this.matcherClass = matcherClass;
		aaidInfo.put(label, info);
	}

	@Override
	public Map<String, AAIDInfo> getAAIDInfo() {
		return aaidInfo;
	}
}
