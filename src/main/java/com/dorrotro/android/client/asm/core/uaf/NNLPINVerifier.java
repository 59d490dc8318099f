package com.dorrotro.android.client.asm.core.uaf;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.IMatcher.Extension;
import com.dorrotro.android.client.asm.sdk.PINMatcherInParams;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asmcore.AKProcessor;
import com.dorrotro.android.uaf.asmcore.AKProcessor.AKRequestParams;
import com.dorrotro.android.uaf.asmcore.AKProcessor.AKResponseParams;

import java.security.InvalidParameterException;
import java.util.List;

/**
 * Bridges the matcher PIN callback to AKProcessor PIN commands. initForVerify must run before
 * match, because match sends the stored index, config and challenge, and identifyPin throws
 * InvalidParameterException if the config or challenge is null.
 */
public class NNLPINVerifier implements PINMatcherInParams.IMatcherPINCallback
{
	private static final String TAG = NNLPINVerifier.class.toString();

	private byte[] mFinalChallenge;
	private byte mAuthenticatorIndex;
	private byte[] mAKConfig;
	private AKResponseParams mAKResponseParams;
	private AKProcessor mAkProcessor;	//Needed to retrieve the AK data and others

	public NNLPINVerifier (AKProcessor akProcessor)
	{
		if (akProcessor == null)
			throw new InvalidParameterException("AKProcessor is null");

		mAkProcessor = akProcessor;
	}
			
	@Override
	public IMatcher.RESULT match(byte[] PIN)
	{				
		// Any non-zero statusCode leaves this as ERRORAUTH, including the 1 set when AsmException
		// is caught.
		IMatcher.RESULT result = IMatcher.RESULT.ERRORAUTH;
		// Extensions are always null on this path. The response is kept for getAKResponse.
		mAKResponseParams = identifyPin(PIN, mFinalChallenge, mAuthenticatorIndex, mAKConfig, null);
		Logger.d(TAG, "identifyPIN operation completed with statusCode = " + mAKResponseParams.statusCode);
		
		// On success the stored config is cleared, so calling match again without initForVerify
		// throws. On failure the config returned by this attempt replaces the stored one for the
		// next retry; if that is null, the stored one is kept.
		if(mAKResponseParams.statusCode == 0)
		{
			result = IMatcher.RESULT.SUCCESS;
			
			//Identify is done here, so reset the state
			mAuthenticatorIndex = 0;		
			mAKConfig = null;
		}
		else if (mAKResponseParams.additionalAKInfoToBeStored != null)	//reset the mAKConfig to the modified one in this Operation!
			mAKConfig = mAKResponseParams.additionalAKInfoToBeStored;

		return result;
	}
	
	public void initForVerify (byte authenticatorIndex, byte[] AKConfig, byte[] finalChallenge)
	{
		mAuthenticatorIndex = authenticatorIndex;
		mAKConfig = AKConfig;
		mFinalChallenge = finalChallenge;
		// Cleared so getAKResponse returns null until match has run for this setup.
		mAKResponseParams = null;
	}
	
	public AKResponseParams getAKResponse()
	{
		return mAKResponseParams;
	}

	/**
	 * Identifies the user PIN.<br>
	 * Identify user's PIN by executing Authenticator Key command with sub-command 'VERIFY_PIN' in the authenticator.<br>
	 * If the provided PIN is correct it will return success, otherwise an error will be returned.<br>
	 * @param   userEnteredPIN      		The PIN to be verified
	 * @param   finalChallenge sent by the relying party , used to support transaction confirmation
	 * @param   AuthenticatorIndex the authenticator index 
	 * @param   additionalAKargument needed by authenticator in subsequent operations
	 * @param   extensions  (optional) An array of extensions to pass to the authenticator.
	 * @return                      Returns an instance of {@link AKResponseParams} with statusCode indicating the operation result.<br>
	 */

	public AKResponseParams identifyPin (byte[] userEnteredPIN, byte[] finalChallenge, byte AuthenticatorIndex,
			byte[] additionalAKargument, List<Extension> extensions)
	{
		if (userEnteredPIN == null || finalChallenge == null || additionalAKargument == null)
			throw new InvalidParameterException("Invalid parameters, userEnterPIN or finalChallenge or akConfig is null");

		// The preset 0 only survives as a fallback object: on the normal path processAK's result
		// replaces it, and on AsmException this object gets statusCode 1.
		AKResponseParams retVal = new AKResponseParams();
		retVal.statusCode = 0;
		try
		{
			// PIN management command, sub-command 2 verifies the PIN
			AKRequestParams akRequestParam = new AKRequestParams()
			.setCmd((short) 13319)
			.setAuthenticatorIndex(AuthenticatorIndex)
			.setFinalChallenge(finalChallenge)
			.setExtensions(extensions);
			
			// Verify sends the entered PIN as oldPIN with an empty newPIN, while enroll does the
			// reverse. slotIndex is the index sign-extended to short, so (byte)0x80 becomes -128.
			akRequestParam.pinManageParam.newPIN = new byte[0];
			akRequestParam.pinManageParam.oldPIN = userEnteredPIN;
			akRequestParam.pinManageParam.subCmd = 2;
			akRequestParam.pinManageParam.slotIndex = (short)AuthenticatorIndex;
			akRequestParam.setAdditionalAKArgument(additionalAKargument);
			
			retVal = mAkProcessor.processAK(akRequestParam);
		}
		
		catch (AsmException e)
		{
			retVal.statusCode = 1;
			Logger.e(TAG, "Failed to process AK.", e);
		}
		
		return retVal;	
	}
	
	/**
	 * Enroll User PIN.<br>
	 * Enrolls user's PIN by executing Authenticator Key command with sub-command 'CREATE_PIN' in the authenticator<br>
	 * @param   newPIN      		The PIN to be enrolled
	 * @param   finalChallenge sent by the relying party , used to support transaction confirmation
	 * @param   AuthenticatorIndex the authenticator index 
	 * @param   additionalAKargument needed by authenticator in subsequent operations
	 * @param   extensions  (optional) An array of extensions to pass to the authenticator.
	 * @return                      Returns an instance of {@link AKResponseParams} with statusCode indicating the operation result.<br>
	 * @throws AsmException if processing the AK command fails<br>
	 */
	
	public AKResponseParams enrollPIN(byte[] newPIN, byte[] finalChallenge, byte AuthenticatorIndex,
			byte[] additionalAKargument, List<Extension> extensions) throws AsmException
	{
		// PIN management command, sub-command 1 enrolls the PIN
		AKRequestParams akRequestParam = new AKRequestParams()
		.setCmd((short) 13319)
		.setAuthenticatorIndex(AuthenticatorIndex)
		.setFinalChallenge(finalChallenge)
		.setAdditionalAKArgument(additionalAKargument)
		.setExtensions(extensions);
		
		// Unlike identifyPin and ChangePin, there is no null check and AsmException is not caught,
		// so callers get failures as exceptions rather than a statusCode.
		akRequestParam.pinManageParam.newPIN = newPIN;
		akRequestParam.pinManageParam.oldPIN = new byte[0];
		akRequestParam.pinManageParam.subCmd = 1;
		akRequestParam.pinManageParam.slotIndex = (short)AuthenticatorIndex;
		
		return mAkProcessor.processAK(akRequestParam);
	}
	
	/**
	 * Change User PIN.<br>
	 * Change user's PIN by executing Authenticator Key command with sub-command 'CHG_PIN' in the authenticator<br>
	 * @param   currentPIN  The current PIN
	 * @param   newPIN      The new PIN
	 * @param   AuthenticatorIndex the authenticator index 
	 * @param   additionalAKargument needed by authenticator in subsequent operations
	 * @return                      Returns an instance of {@link AKResponseParams} with statusCode indicating the operation result.<br>
	 */

	public AKResponseParams ChangePin(byte[] currentPIN,byte[] newPIN, byte AuthenticatorIndex, byte[] additionalAKargument)
	{
		// additionalAKargument is not checked here, unlike identifyPin.
		if (currentPIN == null || newPIN == null)
			throw new InvalidParameterException("Invalid parameters, oldPIN or newPIN is null");

		AKResponseParams retVal;
		try
		{
			// PIN management command, sub-command 3 changes the PIN
			AKRequestParams akRequestParam = new AKRequestParams();
			akRequestParam.setCmd((short) 13319);
			akRequestParam.setAuthenticatorIndex(AuthenticatorIndex);
			akRequestParam.pinManageParam.oldPIN = currentPIN;
			// No relying-party challenge is passed to this method, so a fixed 32-byte zero-filled
			// challenge is sent.
			akRequestParam.setFinalChallenge(new byte[32]);
			akRequestParam.pinManageParam.newPIN = newPIN;
			akRequestParam.pinManageParam.subCmd = 3;
			akRequestParam.pinManageParam.slotIndex = (short)AuthenticatorIndex;
			akRequestParam.setAdditionalAKArgument(additionalAKargument);
			
			retVal = mAkProcessor.processAK(akRequestParam);
		}
		catch (AsmException e)
		{
			// This mirrors identifyPin: failures come back as statusCode 1, so callers only need
			// to check statusCode.
			retVal = new AKResponseParams();
			retVal.statusCode = 1;
			Logger.e(TAG, "Failed to process AK.", e);
		}
		
		return retVal;
		
	}
}
