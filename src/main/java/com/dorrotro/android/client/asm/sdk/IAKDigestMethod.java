/*
 * Digest that works either incrementally through update or in one shot, and names its algorithm.
 */
package com.dorrotro.android.client.asm.sdk;

public interface IAKDigestMethod {
	byte[] digest();

	byte[] digest(byte[] input);

	String getAlgorithm();

	void update(byte[] input);
}
