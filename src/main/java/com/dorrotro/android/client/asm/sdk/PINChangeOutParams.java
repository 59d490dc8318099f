/*
 * Reports the result of a PIN change together with the current and new PIN bytes; the result is
 * kept in the inherited m_Result field, and each setter returns this so calls can be chained.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherSettingsOutParams;
import com.dorrotro.android.client.asm.sdk.IMatcher.RESULT;

public class PINChangeOutParams extends MatcherSettingsOutParams
{
	private byte[] m_currentPin;
	private byte[] m_newPin;

	public PINChangeOutParams()
	{	
		
	}	
	
	/**
	 * The result goes to the base constructor, and the two PIN arrays are stored by reference as
	 * given.
	 */
	public PINChangeOutParams(RESULT result,byte[] currentPin, byte[] newUserPin)
	{
		super(result);
		setNewPin(newUserPin);
		setCurrentPin(currentPin);
	}
	
	
	public byte[] getCurrentPin()
	{
		return m_currentPin;
	}
	
	public byte[] getnewPin()
	{
		return m_newPin;
	}
	
	public PINChangeOutParams setCurrentPin(byte[] m_currentPin)
	{
		this.m_currentPin = m_currentPin;
		return this;
	}

	public PINChangeOutParams setMatchResult(RESULT m_Result)
	{
		this.m_Result = m_Result;
		return this;
	}
	 
	public PINChangeOutParams setNewPin(byte[] newPin) 
	{
		this.m_newPin = newPin;
		return this;
	}

}
