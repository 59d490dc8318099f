/*
 * Returns the outcome of a PIN match: result, user ID and extensions in the inherited
 * MatcherOutParams fields, plus the PIN bytes. The setters return this typed as the subclass, so
 * one chain can mix the inherited setters with setPin.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.sdk.IMatcher.Extension;
import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherOutParams;
import com.dorrotro.android.client.asm.sdk.IMatcher.RESULT;

import java.util.List;

public class PINMatcherOutParams extends MatcherOutParams
{
	private byte[] m_Pin;

	public PINMatcherOutParams()
	{	
		
	}	
	
	public PINMatcherOutParams(RESULT matchresult, byte[] userID,List<Extension> extensions, byte[] Pin)
	{
		super(matchresult, userID, extensions);
		setPin(Pin);
	}
	
	
	
	public byte[] getPin()
	{
		return m_Pin;
	}
	
	public PINMatcherOutParams setMatchResult(RESULT m_MatchResult)
	{
		this.m_MatchResult = m_MatchResult;
		return this;
	}
	
	public PINMatcherOutParams setPin(byte[] m_Pin) 
	{
		this.m_Pin = m_Pin;
		return this;
	}

	public PINMatcherOutParams setUserID(byte[] m_UserID)
	{
		this.m_UserID = m_UserID;
		return this;

	}
	

}
