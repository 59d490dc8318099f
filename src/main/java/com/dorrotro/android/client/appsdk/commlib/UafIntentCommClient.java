/*
 * Sends UAF requests as activity intents routed through IntentHelperActivity and lists the
 * installed apps that can take them. sendRequest points the caller's intent at
 * IntentHelperActivity and hands it, with the listener, to ActivityStarter; the helper activity
 * later delivers the FidoOut result through that listener. sendRequest always returns 0, and the
 * wait, post and remove methods do nothing. getServiceModuleList keeps only apps that pass
 * isClientValid.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class UafIntentCommClient implements ICommunicationClient {

    private static final String TAG = UafIntentCommClient.class.getSimpleName();

    private static final String UAF_INTENT_ACTION    = "org.fidoalliance.intent.FIDO_OPERATION";
    private static final String MIME_MEDIA_TYPE      = "application/fido.uaf_client+json";
    private static final String CLIENT_PERMISSION="org.fidoalliance.uaf.permissions.FIDO_CLIENT";

    private final Context mContext;

    public UafIntentCommClient(final Context context) {
        mContext = context;
    }

    /**
     * Before API 21, an app counts as a client only if its package declares a permission named by
     * CLIENT_PERMISSION, so a package that declares no permissions fails. From API 21 on, every
     * app passes. NameNotFoundException propagates to the caller.
     */
    private boolean isClientValid(PackageManager pkgManager, ResolveInfo ri) throws PackageManager.NameNotFoundException
    {
        boolean hasFidoClientSdkPermission = false;
        Logger.i(TAG, "Checking FIDO UAF client with packageName, "+ri.activityInfo.applicationInfo.packageName);

        if(Build.VERSION.SDK_INT <21) { // before LOLLIPOP
            PermissionInfo [] permissions = pkgManager.getPackageInfo(ri.activityInfo.applicationInfo.packageName, PackageManager.GET_PERMISSIONS).permissions;
            if(permissions == null) {
                return hasFidoClientSdkPermission;
            }
            for (PermissionInfo permission : permissions) {
                if (permission.name.matches(CLIENT_PERMISSION)) {
                    return true;
                }
            }
        } else {
            hasFidoClientSdkPermission= true;  // the permission is not checked from API 21 on
        }
        return hasFidoClientSdkPermission;
    }

    @Override
	public void waitForResponse(long requestId) {
	}

	@Override
	public void postRequest(String authenticatorName, String messageId,
			Object data) {
 	}

	@Override
    public long sendRequest(String authenticatorName, String messageType,Object message,ICommunicationClientResponse responseListener) {

		Intent uafIntentRequest = (Intent) message;
        // The UAF action and extras stay in the intent, but its target becomes
        // IntentHelperActivity, which reads them and forwards the request.
        uafIntentRequest.setClass(mContext, IntentHelperActivity.class);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK; the other two flags are added along with it.
		if ( !(mContext instanceof Activity) )
		{
			uafIntentRequest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		
		// Uses request code 0; the helper activity gets the listener back through its own intent
		// via ActivityStarter.getIncomingData.
		ActivityStarter.startActivityForResult(mContext, uafIntentRequest, responseListener, 0);

        return 0;
    }

	@Override
	public void removeRequest(long requestId) {
	}

	@Override
	public String[] getServiceModuleList(String messageType) {

        Logger.i(TAG,"getServiceModuleList() called.");

        final PackageManager packageManager = mContext.getPackageManager();

        Intent intent = new Intent();
        intent.setAction(UAF_INTENT_ACTION);
        intent.setType(MIME_MEDIA_TYPE);

        // Finds activities that resolve the UAF action and MIME type; the loop drops this app's
        // own activity and any app that fails isClientValid.
        List<ResolveInfo> ris = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        List<String> moduleList = new ArrayList<String>();

        for (ResolveInfo ri : ris) {
            //ignore self

            if ( ri.activityInfo.applicationInfo.packageName.equals(mContext.getPackageName()))
                continue;

            try {
                if (isClientValid(packageManager,ri) == false) {
                    continue;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG,"Error while determining if an installed App is a client",e);
                continue;
            }

            moduleList.add(ri.activityInfo.applicationInfo.packageName);

        }

        return moduleList.toArray(new String[moduleList.size()]);
	}

}
