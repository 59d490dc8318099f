package com.dorrotro.android.client.asm.core;

import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;

/** Authenticator UI wrapper class.
 * 
 * <br/>This class enables calling authenticator activities implementing various functions.<br/>
 * Authenticators can easily use this class in their IMatcher implementation.
 * </br><br/>**Authenticators should not change this class** 
 *
 */
public class AuthenticatorUI implements IMatcher {
	/**
	 * Extra keys shared with the authenticator activity. Both sides must use the same strings.
	 */
	public static final String KEY_HANDLER = "HANDLER";
	public static final String KEY_LOCK_ID = "LOCK_ID";
	public static final String KEY_IN_PRMS = "IN_PRMS";
	public static final String KEY_IS_REG = "IS_REG";
	public static final String KEY_ACTION = "ACTION";
	public static final String KEY_MATCHER_IN_PRMS = "MATCHER_IN_PRMS";
	/** Enroll - Adding new reference data
	 * 	Register - Generic name for new reference data creation. For example new Face, new PIN
	 *  Identify - Invoke the authenticator and generate authentication assertion
	 *  Manage - Lets the user manage his reference data. For example delete all recorded fingers
	 *  Max - The maximal value of every supported action.
	 */
	public static enum ACTION{
		ENROLL,
		REGISTER,
		IDENTIFY,
		MANAGE,
		MAX,
	}
	private static final String logTag = AuthenticatorUI.class.getSimpleName();
	
	private Context context = null;
	private Class<?> activityClass = null;
	/**
	 * Passed to ActivityStarter so the returned result can be matched to this request.
	 */
	private int requestCode = 0;
	
	/** AuthenticatorUI Class C'tor
	 * 
	 * @param context - Android application context
	 * @param activityClass - Java Class reference of the authenticator activity that will handle this request. For example com.company.AuthActivity.class
	 * @param requestCode - Any code that the ASM would like to recognize from returned Intent
	 */
	public AuthenticatorUI(Context context, Class<?> activityClass, int requestCode) {
		this.context = context;
		this.activityClass = activityClass;
		this.requestCode = requestCode;
	}
	
	/** Create intent with action, pass input parameters and start the activity.<br/>
	 * Wait for activity result and extract output parameters.
	 * 
	 * @param action - {@link #ACTION}
	 * @param matcherInParams - {@link MatcherInParams}
	 * @return Output parameters for the Matcher interface function. 
	 */
	private MatcherOutParams launchActivity(int action, MatcherInParams matcherInParams) {
		// Never returns null. Missing input or an absent activity result both yield ERRORAUTH.
		MatcherOutParams result = null;
		
		if (matcherInParams == null) {
			Logger.e(logTag, "Missing input parameters");
			result = new MatcherOutParams(RESULT.ERRORAUTH);			
		} else {
    		Intent i = new Intent(context, activityClass);
    		//Required when the context is not an activity.
    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		i.putExtra(KEY_ACTION, action);
    		
    		// The activity must return a MatcherOutParams. Any other type throws
    		// ClassCastException.
    		result = (MatcherOutParams)ActivityStarter.startActivityForResult(context, i, matcherInParams, requestCode);
    		if (result == null) {
				result = new MatcherOutParams(RESULT.ERRORAUTH);			
			}			
		}
		
		return result;
	}
	
	@Override
	public MatcherOutParams authenticate(MatcherInParams matcherInParams) {
		Logger.d(logTag, "identify(" + (matcherInParams) + ")");
		MatcherOutParams result = launchActivity(ACTION.IDENTIFY.ordinal(), matcherInParams);
		// Safe to dereference because launchActivity never returns null.
		Logger.d(logTag, "identify returned: " + result.getMatchResult());
		return result;
	}

	@Override
	public void cancel() {
		// Only logs. No running activity is stopped.
		Logger.d(logTag, "cancel()");
		Logger.d(logTag, "cancel returned");		
	}

	@Override
	public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
		return null;
	}

	@Override
	public boolean isUserIDValid(byte[] userID) {
		// Always throws, so callers must not use this matcher for user ID checks.
		throw new UnsupportedOperationException();
	}

	@Override
	public MatcherOutParams register(MatcherInParams matcherInParams) {
		Logger.d(logTag, "register(" + matcherInParams + ")");
		MatcherOutParams result = launchActivity(ACTION.REGISTER.ordinal(), matcherInParams);
		Logger.d(logTag, "register returned: " + result.getMatchResult());
		return result;
	}

	@Override
	public MatcherSettingsOutParams settings(MatcherSettingsInParams matcherSettingsInParams) {
		MatcherSettingsOutParams result = null;
		Logger.d(logTag, "settings");
		
		// Repeats launchActivity's steps with MANAGE, but casts to MatcherSettingsOutParams.
		int action = ACTION.MANAGE.ordinal();
		
	    if (matcherSettingsInParams == null) {
			Logger.e(logTag, "Missing input parameters");
			result = new MatcherSettingsOutParams(RESULT.ERRORAUTH);			
		} else {
    		Intent i = new Intent(context, activityClass);
    		//Required when the context is not an activity.
    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		i.putExtra(KEY_ACTION, action);
    		
    		// The activity must return a MatcherSettingsOutParams. Any other type throws
    		// ClassCastException.
    		result = (MatcherSettingsOutParams)ActivityStarter.startActivityForResult(context, i, matcherSettingsInParams, this.requestCode);
    		if (result == null) {
				// Keeps result non-null for the log call and the caller.
				result = new MatcherSettingsOutParams(RESULT.ERRORAUTH);			
			}			
		}
		
		Logger.d(logTag, "settings returned: " + result.getResult());
		return result;		
	}
}
