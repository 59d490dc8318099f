/*
 * Sends UAF requests to a client service through UafAppSdkAidl and lists the packages that offer
 * such a service. sendRequest answers through the listener: either the service replies, or, when
 * the service call throws, NOT_INSTALLED is reported at once. The wait, post and remove methods do
 * nothing, and sendRequest always returns 0.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkAidl;

import java.util.ArrayList;
import java.util.List;

public class UafAidlCommClient implements ICommunicationClient {

    private static final String TAG = UafAidlCommClient.class.getSimpleName();
    
    private static final String UAF_AIDL_ACTION = "org.fidoalliance.aidl.FIDO_OPERATION";
    private static final String MIME_MEDIA_TYPE = "application/fido.uaf_client+json";

    private final Context mContext;

    public UafAidlCommClient(final Context context) {
        mContext = context;
    }

	@Override
	public void waitForResponse(long requestId) {
	}

	@Override
	public void postRequest(String authenticatorName, String messageId,
			Object data) {
	}

	@Override
	public long sendRequest(String authenticatorName, String messageId,
			Object data, ICommunicationClientResponse responseListener) {
	      // data must be an Intent; any other type fails with ClassCastException.
	      Intent aidlRequestIntent = (Intent) data;

	      try {
	            UafAppSdkAidl.Instance().process(aidlRequestIntent, responseListener);
	        } catch (UafAppSdkAidl.ServiceException e1) {
	            Logger.e(TAG,"Failed process AIDL request", e1);

	            FidoOut fidoOut = new FidoOut();
	            // A ServiceException is reported as NOT_INSTALLED through the same listener, so
	            // callers hear about the failure the same way they hear about a result.
	            fidoOut.fidoStatus = ResultType.NOT_INSTALLED;
	            responseListener.onResponse(null, fidoOut);  
	        }
	    return 0;
	}

	@Override
	public void removeRequest(long requestId) {
	}

	@Override
	public String[] getServiceModuleList(String messageId) {
        Logger.i(TAG,"getServiceModuleList() called.");

        final PackageManager packageManager = mContext.getPackageManager();

        Intent intent = new Intent();
        intent.setAction(UAF_AIDL_ACTION);
        intent.setType(MIME_MEDIA_TYPE);

        // Finds services that declare the UAF action together with the UAF client MIME type.
        List<ResolveInfo> ris = packageManager.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);

        List<String> moduleList = new ArrayList<String>();

        for (ResolveInfo ri : ris) {

            // Skips this app's own service and packages under either of the two listed prefixes; a
            // package with several matching services is listed once per service.
            if ( ri.serviceInfo.packageName.equals(mContext.getPackageName()))
                continue;

            //ignore any OS clients
            if ( ri.serviceInfo.packageName.startsWith("com.samsung.") || ri.serviceInfo.packageName.startsWith("com.sec.") )
                continue;

            moduleList.add( ri.serviceInfo.packageName );
        }

        return moduleList.toArray(new String[moduleList.size()]);
	}
}
