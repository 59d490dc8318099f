/*
 * Exposes a bound IUafAsmService binder whose sendRequest identifies the calling app by its binder
 * UID and passes the request to the AsmFactory instance for that package.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asm.service.IUafAsmService;

public class AsmService extends Service {

	private static final String TAG = AsmService.class.getSimpleName();

	@Override public IBinder onBind(Intent intent) {
		Logger.d(TAG, "onBind: " + intent.toString());
		// Each bind returns a new stub object.
		return new AsmServiceImpl();
	}

	@Override public void onCreate() {
		Logger.d(TAG, "onCreate");
	}

	@Override public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		this.stopSelf();
		super.onDestroy();
	}

	public class AsmServiceImpl extends IUafAsmService.Stub {
		@Override public String sendRequest(String request) {
			String response = null;
			String[] packages = getApplicationContext().getPackageManager().getPackagesForUid(getCallingUid());
			// A UID can map to several packages; only the first is used, and null is returned when
			// none is found. No activity is passed to process here.
			if (packages != null && packages.length != 0) {
				Logger.i(TAG, "Processing ASM service request from " + packages[0]);
				AsmFactory asmFactory = new AsmFactory(getApplicationContext());
				response = asmFactory.createAsmInstance(packages[0]).process(request, null);
			}
			return response;
		}
	}
}
