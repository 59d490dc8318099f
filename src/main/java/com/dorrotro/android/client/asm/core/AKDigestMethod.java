package com.dorrotro.android.client.asm.core;

import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;
import com.dorrotro.android.client.utils.Logger;

import java.security.MessageDigest;

/**
 * This class is the default KS/FP implementation of the IAKDigestMethod interface.
 * <br/>SHA-256 is used for digest calculation.
 */
public class AKDigestMethod implements IAKDigestMethod {

	
	private static final String logTag = AKDigestMethod.class.getSimpleName();

	/**
	 * Holds the running state between update and digest. One instance must not be shared across
	 * threads without locking.
	 */
	private MessageDigest messageDigest;
	
	/**
	 * C'tor - initialize messageDigest with SHA-256 algorithm.
	 */
	public AKDigestMethod() {
		try {
			this.messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			// Failure is only logged, and messageDigest then stays null.
			Logger.e(logTag, "Failed to getting digest algorithm for AK", e);
		}
	}
	
	@Override
	public byte[] digest() {
		// Hashes everything passed to update since the last digest, then resets. The SHA-256
		// output is 32 bytes.
		return messageDigest.digest();
	}

	@Override
	public byte[] digest(byte[] input) {
		// Appends input to any pending update data before hashing.
		return messageDigest.digest(input);
	}

	@Override
	public String getAlgorithm() {
		return "SHA-256";
	}

	@Override
	public void update(byte[] input) {
		messageDigest.update(input);
		
	}
}
