/*
 * Carries the two callbacks a PIN change needs, one to check an entered PIN and one for
 * anti-hammering, on top of the settings inherited from MatcherSettingsInParams. The values come
 * either from the two-argument constructor or from the setters; the no-argument constructor leaves
 * both callbacks null until a setter fills them.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherInParams.IAntiHammeringCallback;
import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherSettingsInParams;
import com.dorrotro.android.client.asm.sdk.PINMatcherInParams.IMatcherPINCallback;

public class PINChangeInParams extends MatcherSettingsInParams
{
	private IAntiHammeringCallback mAntiHammering;
	private IMatcherPINCallback m_PINIMatcherOpCallback;
	
	public PINChangeInParams()
	{
		
	}
	
	public PINChangeInParams(IAntiHammeringCallback antiHammeringCallback, IMatcherPINCallback userPINCallback)
	{
		mAntiHammering = antiHammeringCallback;
		m_PINIMatcherOpCallback = userPINCallback;
	}
	
	public IAntiHammeringCallback getAntihammeringCallback()
	{
		return mAntiHammering;
	}
	
	public IMatcherPINCallback getPINMatcherCallback()
	{
		return m_PINIMatcherOpCallback;
	}

	
	public PINChangeInParams setAntihammeringCallback(IAntiHammeringCallback m_antihammeringCallback)
	{
		this.mAntiHammering = m_antihammeringCallback;
		return this;
	}


	/**
	 * Returns this, so it can be chained after setAntihammeringCallback on one new instance.
	 */
	public PINChangeInParams setPINIMatcherOpCallback(IMatcherPINCallback m_PINIMatcherOpCallback)
	{
		this.m_PINIMatcherOpCallback = m_PINIMatcherOpCallback;
		return this;
	}

	
	
}
