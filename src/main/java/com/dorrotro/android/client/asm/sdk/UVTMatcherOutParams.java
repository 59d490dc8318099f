/*
 * Returns the outcome of a match that yields UVT bytes rather than a PIN, with result, user ID and
 * extensions in the inherited MatcherOutParams fields. The constructor assigns the UVT field
 * directly instead of through setUVT, and every setter returns this so they chain.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.sdk.IMatcher.Extension;
import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherOutParams;
import com.dorrotro.android.client.asm.sdk.IMatcher.RESULT;

import java.util.List;

public class UVTMatcherOutParams extends MatcherOutParams
{
	private byte[] m_UVT;

	public UVTMatcherOutParams()
	{	
		
	}	
	
	public UVTMatcherOutParams(RESULT matchresult, byte[] userID,List<Extension> extensions, byte[] UVT)
	{
		super(matchresult, userID, extensions);
		m_UVT = UVT;
	}
	
	
	
	public byte[] getUVT()
	{
		return m_UVT;
	}
	
	public UVTMatcherOutParams setMatchResult(RESULT m_MatchResult)
	{
		this.m_MatchResult = m_MatchResult;
		return this;
	}
	
	public UVTMatcherOutParams setUVT(byte[] m_UVT) 
	{
		this.m_UVT = m_UVT;
		return this;
	}

	public UVTMatcherOutParams setUserID(byte[] m_UserID)
	{
		this.m_UserID = m_UserID;
		return this;

	}
	

}
