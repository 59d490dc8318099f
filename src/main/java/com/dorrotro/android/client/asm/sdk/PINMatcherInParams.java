/*
 * Describes one PIN matcher request: the transaction text, custom UI, final challenge and
 * anti-hammering callback held in the inherited MatcherInParams fields, plus the PIN callback and
 * whether the PIN is being created or verified. The setters write straight into those fields and
 * return this as a PINMatcherInParams, so a request can be built in one chained expression after
 * the no-argument constructor.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherInParams;
import com.dorrotro.android.client.asm.sdk.IMatcher.RESULT;

public class PINMatcherInParams extends MatcherInParams
{
	
	
	/**
	 * Called with the PIN bytes the user entered; NNLPINVerifier implements it, returning SUCCESS
	 * when the authenticator reports status 0 and ERRORAUTH otherwise.
	 */
	public static interface IMatcherPINCallback
	{
		public RESULT match(byte[] userEnteredPIN);
	}

	public enum PinOpCode
	{
		PIN_OP_CREATE,
		PIN_OP_VERIFY
	}

	private IMatcherPINCallback m_PINIMatcherOpCallback;
	private PinOpCode m_pinOpCode;
	
	
	
	
	public PINMatcherInParams()
	{
		
	}	
	
	public PINMatcherInParams(String transText, String customUI, byte[] finalChallenge, PinOpCode pinOpcode, IMatcherPINCallback pinMatcherCallback, IAntiHammeringCallback antiHammeringCallback)
	{
		super(transText, customUI, finalChallenge, antiHammeringCallback);
		setPINIMatcherOpCallback(pinMatcherCallback);
		setPinOpCode(pinOpcode);
	}
	
	
	public IMatcherPINCallback getPINMatcherCallback()
	{
		return m_PINIMatcherOpCallback;
	}
		
	public PinOpCode getPinOpCode()
	{
		return m_pinOpCode;
	}
	
	public PINMatcherInParams setAntihammeringCallback(IAntiHammeringCallback m_antihammeringCallback)
	{
		this.m_antihammeringCallback = m_antihammeringCallback;
		return this;
	}
		
	
	public PINMatcherInParams setCustomUI(String m_customUI)
	{
		this.m_customUI = m_customUI;
		return this;
	}

	public PINMatcherInParams setFinalChallenge(byte[] FinalChallenge)
	{
		this.FinalChallenge = FinalChallenge;
		return this;
	}

	public PINMatcherInParams setPINIMatcherOpCallback(IMatcherPINCallback m_PINIMatcherOpCallback)
	{
		this.m_PINIMatcherOpCallback = m_PINIMatcherOpCallback;
		return this;
	}

	public PINMatcherInParams setPinOpCode(PinOpCode m_pinOpCode)
	{
		this.m_pinOpCode = m_pinOpCode;
		return this;
	}

	public PINMatcherInParams setTransText(String m_transText)
	{
		this.m_transText = m_transText;
		return this;
	}
	

}
