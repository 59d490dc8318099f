package com.garletra.android.framework.service;

import android.content.Context;

/**
 * Settings the framework reads from the host application; each method answers a yes or no switch
 * or supplies a value.
 */
public interface IMfac
{
	boolean isEnabled();

	/**
	 * Return the Context for the Mfac application
	 * @return Context for the Mfac application
	 */
	Context getContext();

	/**
	 * Show the EULA Dialog.
	 */
	void showEulaDialog();

	/**
	 * SafetyNet will be enabled in the Framework if the Mfac implementation
	 * returns true.
	 *
	 * @return true if SafetyNet should be used
	 */
	boolean useSafetyNet();

	/**
	 * ASM selection UI will be displayed if this returns true
	 *
	 * @return true if the ASM selection UI should be shown.
	 */
	boolean isASMSelectionEnabled();

	/**
	 * Return true if the FIDO Framework is embedded in the application
	 *
	 * @return true if the framework is using the embedded implementation
	 */
	boolean isEmbedded();

	/**
	 * Return true if the AIDL service should be used
	 *
	 * @return true if the AIDL service should be used
	 */
	boolean useAIDLService();

	/**
	 * Return true to only use preloaded ASMs
	 */
	boolean usePreloadedOnly();

	/**
	 * Lists the SSL or TLS protocol names that connections may use.
	 */
	String[] getAllowedSSLProtocols();
}
