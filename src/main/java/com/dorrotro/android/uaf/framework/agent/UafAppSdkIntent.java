/*
 * Starts a UAF client activity for a command intent through a fragment. init stores the context
 * and target package, and processUAFMessage looks up activities in that package for the UAF client
 * MIME type. The command intent is pinned to the first match and started for a result with a
 * random request code. A failed launch clears the stored package, so later calls report
 * NOT_INSTALLED.
 */
package com.dorrotro.android.uaf.framework.agent;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Logger;

import java.util.List;
import java.util.Random;

public class UafAppSdkIntent {

	private static final String TAG = UafAppSdkIntent.class.getSimpleName();

	private static UafAppSdkIntent sInstance = null;
	private String uafPackage = null;
	private Context context = null;

	private UafAppSdkIntent() {
	}

	private ResultType startUafActivity( android.app.Fragment fragment, Intent commandIntent ) {
		Logger.i( TAG, "SDK caller activity AconCreate" );
		final Random generator = new Random();
		// nextInt gives 0 to 32766, so the code is 1 to 32767 and never negative, which would
		// suppress the result.
		int requestCode = 1 + generator.nextInt( Short.MAX_VALUE );
		Logger.i( TAG, "requestCode: " + Integer.toString( requestCode ) );
		commandIntent.setAction( "org.fidoalliance.intent.FIDO_OPERATION" );
		commandIntent.setType("application/fido.uaf_client+json");
		try {
			fragment.startActivityForResult( commandIntent, requestCode );
		} catch ( ActivityNotFoundException e ) {
			Logger.w( TAG, "Error starting uaf client activity", e );
			// Clearing the package makes every later processUAFMessage return NOT_INSTALLED until
			// init sets it again.
			uafPackage = null;
			return ResultType.NOT_INSTALLED;
		}
		return ResultType.SUCCESS;
	}

	public static UafAppSdkIntent instance() {
		if ( sInstance == null ) {
			sInstance = new UafAppSdkIntent(); 
		}
		return sInstance;
	}
	
	public ResultType init(Context context, final Handler callbackHandler, String packageName ) {
		this.context = context;
		if (this.context != null) {
			uafPackage = packageName;
			// Posts one message at once, the same signal the AIDL variant sends after binding; a
			// null handler is skipped.
			if( callbackHandler != null ) {
				callbackHandler.sendEmptyMessage( 0 );
			}
			return ResultType.SUCCESS;
		} else {
			return ResultType.FAILURE;
		}
	}

	/**
	 * Sets only the context and leaves the stored package unchanged.
	 */
	public void init( Context context ) {
		this.context = context;
	}

	
	public ResultType processUAFMessage( android.app.Fragment fragment, Intent commandIntent  ) {
		final PackageManager pm = context.getPackageManager();
		final Intent intent = new Intent();
		intent.setPackage( uafPackage );
		intent.setType("application/fido.uaf_client+json");
		final List<ResolveInfo> infos = pm.queryIntentActivities( intent, PackageManager.GET_SIGNATURES );
		// A null package would not restrict the query, so the null check is what rejects an
		// uninitialized package.
		if ( infos.isEmpty() || uafPackage == null ) {
			return ResultType.NOT_INSTALLED;
		}
		// Only the first resolved activity is used when several match.
		commandIntent.setComponent( new ComponentName( infos.get( 0 ).activityInfo.applicationInfo.packageName, infos
				.get( 0 ).activityInfo.name ) );
		return startUafActivity( fragment, commandIntent );
	}
}
