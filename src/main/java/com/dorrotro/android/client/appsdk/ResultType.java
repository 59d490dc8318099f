/*
 * Status codes shared by the SDK and its proxies; constants built with a number carry that OSTP
 * code, and the rest get -1.
 */
package com.dorrotro.android.client.appsdk;

/**
 * 
 * AppSDK error codes
 *
 */
public enum ResultType {
	 
	 SUCCESS(0), 
	 FAILURE(1), 
	 CANCELED(2), 
	 NO_MATCH(3), 
	 INCORRECT_ORIGIN(4), 
	 NOT_INSTALLED, 
	 NOT_COMPATIBLE(12), 
	 APP_NOT_FOUND(5), 
	 UPDATE(6), 
	 TRANSACTION_ERROR, 
	 TSI_ERROR(7), 
	 WAIT_USER_ACTION, 
	 INSECURE_TRANSPORT, 
	 PROTOCOL_ERROR(11), 
	 ALREADY_INITIALIZED, 
	 KEY_DISAPPEARED_PERMANENTLY, 
     USER_LOCKOUT;

		
	private final int mOstpCode;
	
	private ResultType() {mOstpCode = -1;}
	private ResultType(int ostpCode) {
		mOstpCode = ostpCode;
	}
	
	/**
	 * Returns the first constant with a matching code, so -1 yields NOT_INSTALLED and any
	 * unmatched code yields FAILURE.
	 */
	public static ResultType createFromOstpCode(int ostpCode) {
		for(ResultType t : ResultType.values()) {
			if(t.getOstpCode() == ostpCode) {
				return t;
			}
		}
		return ResultType.FAILURE;
	}
	
	private int getOstpCode() {
		return mOstpCode;
	}
}
