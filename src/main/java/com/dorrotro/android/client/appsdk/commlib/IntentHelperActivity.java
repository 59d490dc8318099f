/*
 * Hosts one UAF intent round trip for a caller that started this activity through ActivityStarter.
 * onCreate registers the activity and attaches a headless fragment that is kept across
 * configuration changes. The fragment's onCreate starts the UAF request once, guarded by the
 * initialized flag that ActivityStarter keeps for the launching intent. Its onActivityResult turns
 * the returned intent into a FidoOut and hands it to the ICommunicationClientResponse that
 * ActivityStarter stored, then finishes the activity; Back is ignored so the exchange is not cut
 * short.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkIntent;

public class IntentHelperActivity extends Activity {
	private static final String TAG = "IntentHelperActivity";

	private RetainedIntentHelperFragment activityFragment;

	public IntentHelperActivity() {
		super();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		Logger.d(TAG, "IntentHelperActivity onActivityResult");
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() { //block the BACK key, this activity is not to be interrupted
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Logger.d(TAG, "IntentHelperActivity onConfigurationChanged");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the intent that started it; the fragment later reads the
		// stored listener and flag through that same intent.
		ActivityStarter.setActivity(this,this.getIntent());

		Logger.d(TAG, "IntentHelperActivity onCreate");

		// find the retained fragment on activity restarts
		FragmentManager fm = getFragmentManager();
		// After a rotation the retained fragment survives under this tag, so looking it up first
		// avoids creating a second fragment and sending a second UAF request.
		activityFragment =
				(RetainedIntentHelperFragment)fm.findFragmentByTag("RetainedIntentHelperFragment");

		// create the fragment and attach it to the activity
		if (activityFragment == null) {
			activityFragment = new RetainedIntentHelperFragment();
			fm.beginTransaction().add(activityFragment, "RetainedIntentHelperFragment").commit();
			Logger.d(TAG, "RetainedIntentHelperFragment setting up Fragment");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.d(TAG, "IntentHelperActivity onDestroy");

		FragmentManager fm = getFragmentManager();
		// Only looks up the fragment for logging; the fragment and its state are left to the
		// framework.
		activityFragment =
				(RetainedIntentHelperFragment)fm.findFragmentByTag("RetainedIntentHelperFragment");

		if (activityFragment == null) {
			Logger.d(TAG, "activityFragment is null");
		}else{
			if (!activityFragment.getInitialized()){
				Logger.d(TAG, "IntentHelperActivity resultReceived is TRUE, finishing activity ======");
			}
		}
	}


	/*
	 * Retained fragment that starts the UAF intent and passes its result to the response listener.
	 */
	public static class RetainedIntentHelperFragment extends Fragment {

		private Boolean resultReceived = false;
		private Boolean bInitialized = false;

		public Boolean getData() {
			return resultReceived;
		}

		public Boolean getInitialized() {
			Logger.d(TAG, "GetInitialized " + bInitialized.toString());
			return bInitialized;
		}

		@Override
		public void onActivityResult(final int requestCode, final int resultCode,
				final Intent data) {

			Logger.d(TAG, "RetainedIntentHelperFragment(requestCode=" + requestCode +
					", resultCode=" + resultCode + ")");
			FidoOut response;
			// RESULT_OK and RESULT_CANCELED both carry a response intent to parse. A FAILURE that
			// came with RESULT_CANCELED is reported as CANCELED, so the caller can tell a cancel
			// apart. Any other result code gives PROTOCOL_ERROR with no response.
			if(resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK)
			{
				response = UafIntentParser.parseUafResponseIntent(data);
				if (response.fidoStatus.equals(ResultType.FAILURE) && resultCode == Activity.RESULT_CANCELED)
				{
					response.fidoStatus = ResultType.CANCELED;
				}
			}else{
				response = new FidoOut();
				response.fidoStatus = ResultType.PROTOCOL_ERROR;
			}

			ICommunicationClientResponse callback = (ICommunicationClientResponse) ActivityStarter.getIncomingData(getActivity().getIntent());
			Logger.i(TAG, "return from onActivity Result");
			if( callback == null )
			{
				Logger.e(TAG, "Response listener is NULL");
			}else{
				callback.onResponse(null, response);
			}
			// Clears the stored result for this intent after the listener has been called and
			// before the activity finishes.
			ActivityStarter.setResult(getActivity().getIntent(),null);
			getActivity().finish();

		}

		@Override
		public void onAttach(final Activity activity) {
			super.onAttach(activity);
			Logger.d(TAG, "RetainedIntentHelperFragment Fragment onAttach");
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Because the instance is retained, this onCreate runs once per fragment rather than
			// on every activity restart, so the request below is sent once.
			setRetainInstance(true);

			Logger.d(TAG, "RetainedIntentHelperFragment onCreate ");
			// Start the event
			Intent activityIntent = getActivity().getIntent();
			// Null means ActivityStarter holds nothing for this intent, so there is no one to
			// answer and the activity just closes; true means the request was already started, and
			// nothing more is done.
			Boolean fMultiple = ActivityStarter.isInitialized(activityIntent);
			if( fMultiple == null )
			{
				Logger.d(TAG, String.format("NULL lock object for LOCK_ID=%d, UAF_INTENT_TYPE=%s",
						activityIntent.getIntExtra("LOCK",0),
						activityIntent.getStringExtra("UAFIntentType")));
				getActivity().finish();
			}else{
				if (fMultiple == false){
					Logger.d(TAG, "processUAFMessage for lockid "+ getActivity().getIntent().getIntExtra("LOCK", 0));
					// Marked before processUAFMessage, so an activity re-created for the same
					// intent sees true and does not send the request again.
					ActivityStarter.setInitialized(getActivity().getIntent());
					Intent intent = new Intent();
					// The request goes out as a new intent carrying a copy of this activity's
					// extras.
					intent.putExtras(getActivity().getIntent());

					ResultType resultType = UafAppSdkIntent.instance().processUAFMessage(
							this, intent);
					// When no UAF client is installed, no result will arrive, so the NOT_INSTALLED
					// answer is sent here and the activity closes.
					if (resultType == ResultType.NOT_INSTALLED) {
						Logger.i(TAG, "Return not installed error");
						FidoOut fidoOut = new FidoOut();
						fidoOut.fidoResponse = null;
						fidoOut.fidoStatus = resultType;

						ICommunicationClientResponse callback = (ICommunicationClientResponse) ActivityStarter.getIncomingData(activityIntent);
						if( callback == null )
						{
							Logger.d( TAG, String.format("NULL responseListener for LOCK_ID=%d, UAF_INTENT_TYPE=%s",
									activityIntent.getIntExtra("LOCK",0),
									activityIntent.getStringExtra("UAFIntentType")));
						}else{
							callback.onResponse(null, fidoOut);
						}
						getActivity().finish();
					}
				}	
			}
		}


		@Override
		public void onDestroy() {
			super.onDestroy();
			Logger.d(TAG, "RetainedIntentHelperFragment Fragment onDestroy");
		}

		@Override
		public void onDetach() {
			super.onDetach();
			Logger.d(TAG, "RetainedIntentHelperFragment Fragment onDetach");
		}

		public void setData(final Boolean bval) {
			resultReceived = bval;
		}

		public void setInitialized(final Boolean bval) {
			Logger.d(TAG, "SetInitialized " + bInitialized.toString());
			bInitialized = bval;
		}

	}// RetainedFragment

}
