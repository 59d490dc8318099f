package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherInParams;

/**
 * Input of a matcher that answers with a user verification token (UVTMatcherOutParams).
 */
public class UVTMatcherInParams extends MatcherInParams
{
	public UVTMatcherInParams()
	{
	}

	public UVTMatcherInParams(String transText, String customUI, byte[] finalChallenge, IAntiHammeringCallback antiHammeringCallback)
	{
		super(transText, customUI, finalChallenge, antiHammeringCallback);
	}
}
