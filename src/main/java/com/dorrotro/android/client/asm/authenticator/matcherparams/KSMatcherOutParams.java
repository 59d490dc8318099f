/*
 * Carries a matcher's result, user ID and the fingerprint CryptoObject it authenticated, extending
 * MatcherOutParams with that one extra field. Setters return the same instance so calls can be
 * chained. The nested builder gathers the result, user ID and crypto object and passes them to the
 * four-argument constructor.
 */
package com.dorrotro.android.client.asm.authenticator.matcherparams;

import android.hardware.fingerprint.FingerprintManager.CryptoObject;

import com.dorrotro.android.client.asm.sdk.IMatcher.Extension;
import com.dorrotro.android.client.asm.sdk.IMatcher.MatcherOutParams;
import com.dorrotro.android.client.asm.sdk.IMatcher.RESULT;

import java.util.List;

public class KSMatcherOutParams extends MatcherOutParams {
	/**
	 * Null after the no-argument constructor until setAuthenticatedCryptoObject is called.
	 */
	private CryptoObject authenticatedCryptoObject;

	public KSMatcherOutParams(){
		super();		
	}
					
	public KSMatcherOutParams(RESULT matchResult, byte[] userID, List<Extension> extensions, CryptoObject authenticatedCryptoObject) {
		super(matchResult, userID, extensions);
		this.authenticatedCryptoObject = authenticatedCryptoObject;
	}

	public CryptoObject getAuthenticatedCryptoObject() {
		return authenticatedCryptoObject;
	}

	public	KSMatcherOutParams setAuthenticatedCryptoObject(CryptoObject authenticatedCryptoObject) {
		this.authenticatedCryptoObject = authenticatedCryptoObject;
		return this;
	}
	
	/**
	 * Writes the inherited field directly and returns this, so a result and user ID can be set in
	 * one chained expression.
	 */
	public KSMatcherOutParams setResult(RESULT result){
		m_MatchResult = result;
		return this;
	}
	
	public KSMatcherOutParams setUserID(byte[] userID) {
		m_UserID = userID;
		return this;
	}
	
	/** 
	 * 	Class that helps building new instances of KSMatcherOutParams.
	 */
	static public class KSMatcherOutParamsBuilder {
		private RESULT matchResult;
		private byte[] userID;
		private CryptoObject authenticatedCryptoObject;
		
		/**
		 * Create a new KSMatcherOutParams object with data provided with setters.
		 * @return - ksMatcherOutParams
		 */
		public KSMatcherOutParams createKSMatcherOutParams() {
			// Extensions are always passed as null here, and any builder field never set is passed
			// as null too.
			return new KSMatcherOutParams(matchResult, userID, null, authenticatedCryptoObject);
		}
		
		public KSMatcherOutParamsBuilder setAuthenticatedCryptoObject(
				CryptoObject authenticatedCryptoObject) {
			this.authenticatedCryptoObject = authenticatedCryptoObject;
			return this;
		}
		
		public KSMatcherOutParamsBuilder setMatchResult(RESULT matchResult) {
			this.matchResult = matchResult;
			return this;
		}
		
		public KSMatcherOutParamsBuilder setUserID(byte[] userID) {
			this.userID = userID;
			return this;
		}		
	}
}
