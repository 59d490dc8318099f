/*
 * AsyncTask base class that can show a modal progress dialog and that tracks its own status. The
 * framework calls only the no-argument onPreExecute, so the Context overload runs only when a
 * subclass or caller invokes it. Until then, or until the task finishes or is cancelled, status()
 * returns null.
 */
package com.dorrotro.android.client.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class CustomAsyncTask extends AsyncTask<Object, Void, Object> {
	private static final String TAG = CustomAsyncTask.class
			.getSimpleName();
	/**
	 * Kept apart from AsyncTask.getStatus(). It becomes RUNNING in onPreExecute(Context), and
	 * FINISHED on completion, cancellation or back press.
	 */
	private AsyncTask.Status taskStatus;
	private Context context = null;

	private ProgressDialog progressDialog = null;
	private final String progressMessage = null;

	/**
	 * An IllegalArgumentException from dismiss is logged rather than thrown. The field is cleared
	 * so that a second call does nothing.
	 */
	private void dismissProgress()
	{
		if (this.progressDialog != null)
		{
			try
			{
				this.progressDialog.dismiss();
			}
			catch (IllegalArgumentException ex)
			{
				Logger.e(TAG, "Error while dismissing progress dialog", ex);
			}
			this.progressDialog = null;
		}
	}

	private boolean cancelled = false;

	protected boolean useProgress = true;
	
	@Override
	protected Object doInBackground(Object... params) {
		Logger.i(TAG, "doInBackground");
		return null;
	}

	protected void onPreExecute(Context aContext) {
		super.onPreExecute();
		Logger.i(TAG, "onPreExecute(aContext = " + aContext + ")");
		if (aContext != null) {
			this.context = aContext;
			if (useProgress) {
				progressDialog = new ProgressDialog(context) {
					@Override
					public final void onBackPressed() {
						Logger.i(TAG, "onBackPressed");
						cancelled = true;
						taskStatus = AsyncTask.Status.FINISHED;
						
						CustomAsyncTask.this.cancel(true);
					}
				};
				progressDialog.setCancelable(false);
				
				if (progressMessage == null) {
					// The string is looked up by name at runtime in the application's own package,
					// so this class needs no generated resource reference.
					int resId = context.getResources().getIdentifier("please_wait", "string",
							context.getPackageName());
					Logger.i(TAG, "get resource string.please_wait from package " + context.getPackageName() + ": " + resId);
					progressDialog.setMessage(context.getString(resId));
				} else {
					progressDialog.setMessage(progressMessage);
				}
				progressDialog.show();
			}
			taskStatus = AsyncTask.Status.RUNNING;
		}
	}

	public void executeAsync(Object... params) {
		// From Honeycomb on, the task runs on the shared thread pool so that several tasks can run
		// in parallel. Earlier versions use plain execute.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		Logger.i(TAG, "onPostExecute()");
		taskStatus = AsyncTask.Status.FINISHED;
		if (useProgress) { dismissProgress(); }
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.i(TAG, "onCancelled()");
		taskStatus = AsyncTask.Status.FINISHED;
		cancelled = true;
		if (useProgress) {
			dismissProgress();
		}
	}

	public AsyncTask.Status status() {
		return this.taskStatus;
	}
}
