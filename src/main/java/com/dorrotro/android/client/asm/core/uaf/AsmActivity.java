/*
 * Receives a request by intent from an activity that started it for result, processes it on a
 * background thread for the caller's package, and returns the response as a result extra. onCreate
 * answers callers whose package cannot be found with RESULT_CANCELED; otherwise
 * MessageProcessorTask hands the request and package to an AsmFactory instance, then calls
 * sendResultBack, which sets the result and finishes.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorrotro.android.client.utils.Logger;

public class AsmActivity extends Activity {

	private static final String TAG = AsmActivity.class.getSimpleName();
	/**
	 * Both keys are "message", so request and response share one extra name.
	 */
	public static final String UAF_REQUEST_INTENT_EXTRA_ID = "message";
	public static final String UAF_RESPONSE_INTENT_EXTRA_ID = "message";

	private void sendResultBack(int result, String message) {
		Intent intent = new Intent();
		if (message != null) {
			intent.putExtra(UAF_RESPONSE_INTENT_EXTRA_ID, message);
		}
		Logger.i(TAG, "Send response back via Intent (result=" + result + "): " + message);
		setResult(result, intent);
		finish();
	}

	/**
	 * Back is ignored so the activity ends only through sendResultBack with a result.
	 */
	@Override public void onBackPressed() {
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String requestMessage = intent.getStringExtra(UAF_REQUEST_INTENT_EXTRA_ID);
		// getCallingActivity is null when the activity was started without startActivityForResult,
		// leaving packageName null.
		ComponentName cname = getCallingActivity();
		String packageName = null;
		if (cname != null) {
			packageName = cname.getPackageName();
		}

		if (packageName == null || packageName.equals("")) {
			final String s = "Cannot obtain calling package name. ASM must be called via startActivityForResult.";
			Logger.e(TAG, s);
			sendResultBack(Activity.RESULT_CANCELED, s);
		} else {
			Logger.i(TAG, "Received request via Intent: " + requestMessage);
			// Argument order matters: index 0 is the request, index 1 the caller package.
			new MessageProcessorTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestMessage, packageName);
		}
	}

	public static final class MessageProcessorTask extends AsyncTask<String, Void, String> {

		private AsmActivity mActivity;
		private boolean mFailed;

		public MessageProcessorTask(AsmActivity activity) {
			mActivity = activity;
		}

		@Override protected String doInBackground(String... parameters) {
			String response = null;
			try {
				AsmFactory asmFactory = new AsmFactory(mActivity.getApplicationContext());
				response = asmFactory.createAsmInstance(parameters[1]).process(parameters[0], mActivity);
			} catch (Exception e) {
				Logger.e(TAG, "Asm request processing failed on request: " + parameters[0], e);
				// Set on the worker thread and read in onPostExecute, which AsyncTask runs on the
				// UI thread after doInBackground.
				mFailed = true;
			}
			return response;
		}

		@Override protected final void onPostExecute(final String response) {
			super.onPostExecute(response);
			// RESULT_CANCELED is sent when processing threw; otherwise RESULT_OK, even for a null response.
			mActivity.sendResultBack(mFailed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, response);
		}

		@Override protected final void onPreExecute() {
			super.onPreExecute();
		}
	}
}
