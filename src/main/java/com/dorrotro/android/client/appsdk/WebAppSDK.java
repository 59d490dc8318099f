/*
 * Bridges a WebView page to the native SDKs. init enables JavaScript and registers this object
 * under the name NNLAppSdk, and onPageFinished records the page URL as origin and injects the
 * injectedappsdk script. The page then calls the @JavascriptInterface methods, and each call
 * starts an AsyncTask. The task's doInBackground decodes the JSON request, stamps it with the
 * stored origin and caller activity, and calls IAppSDK or AppSDK2. Its onPostExecute, on the UI
 * thread, reports the outcome by loading a "javascript:" URL that calls the page's named callback
 * function; init must run first, since every bridge method throws IllegalArgumentException
 * otherwise.
 */
package com.dorrotro.android.client.appsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorrotro.android.client.appsdk.common.WebRequestParams;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class WebAppSDK 
{
	private static final String TAG = WebAppSDK.class.getSimpleName();

	/**
	 * Cached injected script, read from the raw resource by the first onPageFinished that finds it
	 * and reused for every later page.
	 */
	private String script_webAppSdk;
	/**
	 * used to store the webView that uses for communication between JS and 
	 * Android Native Code.
	 */
	private WebView mWebView = null;
	/**
	 * used to store the Activity that will be used as container for incoming 
	 * Intents.
	 */
	private Activity mCallerActivity = null;

	private IAppSDK mIAppSDK = null;
	private AppSDK2 	   mAppSDK2  = null;

	/**
	 * Holds the origin of the last finished page; it is created in init, so onPageFinished and
	 * every task depend on init having run.
	 */
	private WebRequestParams mWebRequestParams = null;

	public WebAppSDK(IAppSDK oPncAppSDK, AppSDK2 oAppsdk2) {
		this.mIAppSDK = oPncAppSDK;
		this.mAppSDK2 = oAppsdk2;
	}

	private static String toJsStringLiteral(Object value) {
		return new Gson().toJson(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * Initializes the WebAppSDK module
	 * @param callerActivity The container Activity
	 * @param webView The web view that hosts the web content
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public void init(Activity callerActivity, WebView webView) {
		// The activity doubles as the marker that init has run, which every bridge method checks,
		// so it alone is required here.
		if(callerActivity == null)
			throw new IllegalArgumentException();

		mWebRequestParams = new WebRequestParams();

		mWebView = webView;
		mCallerActivity = callerActivity;

		// Javascript must be enabled
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Exposes this object's @JavascriptInterface methods to page scripts; the injected script
		// looks for this exact name.
		mWebView.addJavascriptInterface(this, "NNLAppSdk");  //id must match the name used by the injected .js

		mWebView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		// Cookie acceptance is process-wide in CookieManager; third-party cookies are set per
		// WebView and can only be set from Lollipop on.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		CookieManager.setAcceptFileSchemeCookies(true);
	}


	//============================================ For AppSDK2 =====================================================
	@JavascriptInterface
	public void initOperation(String operationName_String, String operationData_String, String javascriptNotifyFunction) {

		if(mCallerActivity == null)
			throw new IllegalArgumentException("Init not called");

		// Returns at once; the SDK call and the callback happen later in the task, so the page
		// learns the result only through javascriptNotifyFunction.
		new initOperationAsync().execute(operationName_String, operationData_String, javascriptNotifyFunction);
	}

	@JavascriptInterface
	public void process(String operationData_String, String options_String, String javascriptNotifyFunction) {

		if(mCallerActivity == null)
			throw new IllegalArgumentException("Init not called");

		new processV2Async().execute(operationData_String, options_String, javascriptNotifyFunction);
	}

	@JavascriptInterface
	public void notifyResponse(String clientNotify_String, String javascriptNotifyFunction) {

		if(mCallerActivity == null)
			throw new IllegalArgumentException("Init not called");

		new processAsyncNotify().execute(clientNotify_String, javascriptNotifyFunction);
	}

	/**
	 * Runs AppSDK2.initOperation off the UI thread. A missing AppSDK2 yields a null result, and so
	 * does a name that matches no AppSDK2.Operation constant exactly, since valueOf is
	 * case-sensitive. A null result makes onPostExecute skip the callback, so the page gets no
	 * answer.
	 */
	class initOperationAsync extends AsyncTask<Object, Void, String> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the UI thread.
		 */
		private String callbackFunction = null;

		private initOperationAsync() {
		}

		@Override
		protected String doInBackground(final Object... params) {

			if (mAppSDK2 == null)
				return null;

			String operationName_String = (String) params[0];
			String operationData_String = (String) params[1];
			callbackFunction = (String) params[2];


			AppSDK2.Operation operationName_Operation;
			try {
				operationName_Operation = AppSDK2.Operation.valueOf(operationName_String);
			} catch (IllegalArgumentException e) {
				Logger.e(TAG, "Unknown operation " + operationName_String);
				return null;
			}

			Gson gson = JsonObjectAdapter.GsonBuilder().create();
			AppSDK2.RPData rpData = gson.fromJson(operationData_String, AppSDK2.RPData.class);    

			// The origin comes from the last loaded page and overrides any origin the page put in
			// the request JSON.
			rpData.origin = mWebRequestParams.getOrigin();

			rpData.callerActivity = mCallerActivity;

			AppSDK2.ResponseData resData = mAppSDK2.initOperation( operationName_Operation, rpData);
			return gson.toJson(resData);
		}

		@Override
		protected void onPostExecute(final String rsp) {

			if (callbackFunction != null && rsp != null) {
				String parsefunc = null;

				// Parses the JSON built in doInBackground back into ResponseData to build the
				// callback arguments.
				AppSDK2.ResponseData resData = JsonObjectAdapter.GsonBuilder().create().fromJson(rsp, AppSDK2.ResponseData.class);
				if (resData.message != null)
					resData.message = resData.message.replace("\n", "");
				else
					resData.message = "";

				// The callback receives the status as its enum ordinal and the message as a string
				// literal, with newlines removed above; for a callback named cb, status at ordinal
				// 0 and message ok, this loads javascript:cb(0,"ok").
				parsefunc = "javascript:" + callbackFunction + "(" + resData.status.ordinal() + "," + toJsStringLiteral(resData.message) + ")";

				//Let the client know we are done
				mWebView.loadUrl(parsefunc);
			}


			super.onPostExecute(rsp);
		}
	}

	/**
	 * Same flow as initOperationAsync, but calls AppSDK2.process and passes the options string
	 * through unchanged.
	 */
	class processV2Async extends AsyncTask<Object, Void, String> {

		private String callbackFunction = null;

		private processV2Async() {
		}

		@Override
		protected String doInBackground(final Object... params) {

			if (mAppSDK2 == null)
				return null;

			String operationData_String = (String) params[0];
			String options_String = (String) params[1];
			callbackFunction = (String) params[2];


			Gson gson = JsonObjectAdapter.GsonBuilder().create();
			AppSDK2.RPData rpData = gson.fromJson(operationData_String, AppSDK2.RPData.class);    

			rpData.origin = mWebRequestParams.getOrigin();

			rpData.callerActivity = mCallerActivity;

			AppSDK2.ResponseData resData = mAppSDK2.process(rpData, options_String);
			return gson.toJson(resData);
		}

		@Override
		protected void onPostExecute(final String rsp) {

			if (callbackFunction != null) {
				String parsefunc = null;

				AppSDK2.ResponseData resData = JsonObjectAdapter.GsonBuilder().create().fromJson(rsp, AppSDK2.ResponseData.class);
				if (resData.message != null)
					resData.message = resData.message.replace("\n", "");
				else
					resData.message = "";


				parsefunc = "javascript:" + callbackFunction + "(" + resData.status.ordinal() + "," + toJsStringLiteral(resData.message) + ")";

				//Let the client know we are done
				mWebView.loadUrl(parsefunc);
			}


			super.onPostExecute(rsp);
		}
	}

	class processAsyncNotify extends AsyncTask<Object, Void, String> {

		private String callbackFunction = null;

		private processAsyncNotify() {
		}

		@Override
		protected String doInBackground(final Object... params) {

			String clientNotifyData = (String) params[0];
			callbackFunction = (String) params[1];


			// The notify status is wrapped in FidoOut and serialized, so the callback gets one
			// argument: JSON text inside a string literal, which the page must parse itself.
			FidoOut fidoOut = new FidoOut();

			fidoOut.fidoStatus = mIAppSDK.notifyResponse(clientNotifyData);

			Gson gson = JsonObjectAdapter.GsonBuilder().create();
			return gson.toJson(fidoOut);
		}

		@Override
		protected void onPostExecute(final String rsp) {

			if (callbackFunction != null) {
				String parsefunc = null;

				parsefunc = "javascript:" + callbackFunction + "(" + toJsStringLiteral(rsp) + ")";

				//Let the client know we are done
				mWebView.loadUrl(parsefunc);
			}


			super.onPostExecute(rsp);
		}
	}

	//============================================ For AppSDK v1 =====================================================
	/**
	 * Records the page URL as origin and injects the injectedappsdk script into the loaded page.
	 */
	public void onPageFinished(WebView view, String url) {

		// Each finished page load replaces the origin that later requests carry, so a request uses
		// whichever page finished loading last.
		mWebRequestParams.setOrigin(url);

		if (script_webAppSdk == null) 
			script_webAppSdk = WebRequestParams.readRawFile(mCallerActivity, "injectedappsdk");

		if (script_webAppSdk != null) {
			Logger.i(TAG, "onPageFinished (" + url + "): Inject injectedappsdk.js");

			// evaluateJavascript exists from API 19; older versions run the script by loading it
			// as a "javascript:" URL. The script's return value is ignored.
			if(Build.VERSION.SDK_INT < 19)
				view.loadUrl("javascript:" + script_webAppSdk);
			else 
				view.evaluateJavascript(script_webAppSdk, new ValueCallback<String>() {
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onReceiveValue(String s) {
						// empty
					}
				});
		}		
	}


	/**
	 * A wrapper for the process method for the WebView javascript
	 * @param json_fidoData The json encoded FidoIn request.
	 * @param javascriptNotifyFunction The javascript function which is called when the operation result is ready.
	 * 
	 */
	@JavascriptInterface
	public void process(String json_fidoData, String javascriptNotifyFunction) {

		if(mCallerActivity == null)
			throw new IllegalArgumentException("Init not called");

		new processAsync().execute(json_fidoData, javascriptNotifyFunction);
	}

	/**
	 * Handles the v1 FidoIn request through IAppSDK and calls IAppSDK.init on every request before
	 * processing it.
	 */
	class processAsync extends AsyncTask<Object, Void, FidoOut> {

		private String callbackFunction = null;

		private processAsync() {
		}

		@Override
		protected FidoOut doInBackground(final Object... params) {

			String json_fidoData = (String) params[0];
			callbackFunction = (String) params[1];

			Gson gson = JsonObjectAdapter.GsonBuilder().create();
			FidoIn fidoData = gson.fromJson(json_fidoData, FidoIn.class);

			fidoData.origin = mWebRequestParams.getOrigin();

			// A request without channelBindings gets a map holding the four keys, all with null
			// values, so IAppSDK receives a non-null map.
			if (fidoData.channelBindings == null) {
				Map<String, String> mcb = new HashMap<String, String>();
				mcb.put("serverEndPoint", null);
				mcb.put("tlsServerCertificate", null);
				mcb.put("cid_pubkey", null);
				mcb.put("tlsUnique", null);
				fidoData.channelBindings = mcb;
			}


			ResultType rt = mIAppSDK.init(mCallerActivity);

			fidoData.callerActivity = mCallerActivity;

			FidoOut ret = null;


			// ALREADY_INITIALIZED counts as success; any other result besides SUCCESS skips
			// process and returns a FidoOut with FAILURE status instead.
			if ((rt==ResultType.SUCCESS)||(rt==ResultType.ALREADY_INITIALIZED))
				ret = mIAppSDK.process(fidoData);
			else {
				Logger.e(TAG, "Failed to initialize IAppSDK. Error " + rt);
				ret = new FidoOut();
				ret.fidoStatus = ResultType.FAILURE;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(final FidoOut rsp) {

			if (callbackFunction != null) {
				String parsefunc = null;
				// Both arguments are string literals: the status in its string form and the
				// response text, where a null response arrives as "null".
				parsefunc = "javascript:" + callbackFunction + "(" + toJsStringLiteral(rsp.fidoStatus) + "," + toJsStringLiteral(rsp.fidoResponse) + ")";

				//Let the client know we are done
				mWebView.loadUrl(parsefunc);
			}


			super.onPostExecute(rsp);
		}
	}	
}
