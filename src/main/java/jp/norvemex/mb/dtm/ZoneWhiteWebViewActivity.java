/*
 * Shows a web page inside the app in a WebView with a progress bar and a close button, loading the
 * URL carried as the launch intent's data. PageClient routes link taps: in-app pages load in
 * place, intent-style links start an activity, service or broadcast, and other links go to
 * AppUtils.openUrl. Results of activities started from a link are passed back to the page by
 * calling a JavaScript function named by that link, with resultRequestCode and resultCallback as
 * the state shared between the two steps. ChromeClient opens pop-up windows in a fresh WebView
 * that sends every link outward and bridges page geolocation requests to the runtime location
 * permission; DownloadHandler hands downloads to the system DownloadManager.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.List;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class ZoneWhiteWebViewActivity extends DataUsageBaseActivity {

	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Read from a string-array resource in onCreate and consulted when deciding whether to send a
	 * screen view after a page loads.
	 */
	private List<String> alwaysLoggingUrls;
	private boolean loggingEnabled;
	/**
	 * The callback and origin are held between onGeolocationPermissionsShowPrompt and
	 * onRequestPermissionsResult, and cleared after one answer or when the prompt is hidden.
	 */
	GeolocationPermissions.Callback pendingGeoCallback;
	String pendingGeoOrigin;
	final int locationRequestCode = 1;

	/**
	 * Set on each intent-style link; only the latest pair is kept, so a second such link before
	 * the first result arrives overwrites it.
	 */
	private int resultRequestCode = 0;
	private String resultCallback = null;

	/**
	 * Only results whose request code matches the stored one are passed on. Example: code 5,
	 * callback "cb", resultCode -1 gives the URL "javascript: cb('5', '-1')"; if the data carries
	 * LaunchResult false, the page gets '0' instead and nothing else runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Intent実行のレスポンスの時
		if (requestCode == this.resultRequestCode) {
			if (null != data && data.hasExtra("LaunchResult")) {
				if (false == data.getBooleanExtra("LaunchResult", false)) {
					// 起動失敗をコールバックに通知する
					this.webView.loadUrl("javascript: " + this.resultCallback + "('" + requestCode + "', '" + "0"
							+ "')");
					return;
				}
			}

			// コールバック指定があるか
			if (null != this.resultCallback) {
				if (null != this.webView) {
					this.webView.loadUrl("javascript: " + this.resultCallback + "('" + requestCode + "', '" + resultCode
							+ "')");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and closes the activity only when there is
		// none left.
		if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_white_webview);
		String[] always = getResources().getStringArray(R.array.webview_always_logging_urls);
		alwaysLoggingUrls = Arrays.asList(always);
		loggingEnabled = true;

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new PageClient(this));
		webView.setWebChromeClient(new ChromeClient());
		webView.setDownloadListener(new DownloadHandler());

		// Multiple-window support is what lets ChromeClient.onCreateWindow handle pop-ups;
		// geolocation and DOM storage are turned on for the pages shown.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setGeolocationEnabled(true);
		settings.setDomStorageEnabled(true);

		String userAgent = settings.getUserAgentString();
		String softbankUa = getString(R.string.webview_additional_http_user_agent);
		String version = AppUtils.getVersionName(this);
		// The user agent becomes the default string, a space, the extra string from resources,
		// then the app version name directly appended.
		userAgent = userAgent + " " + softbankUa + version;
		settings.setUserAgentString(userAgent);

		Intent i = getIntent();
		// The title extra may be absent, giving a null title until onPageStarted sets the loading
		// text.
		if (null != i) {
			setTitle(i.getStringExtra("jp.norvemex.mb.dtm.sbz.SET_TITLE"));
			webView.loadUrl(i.getDataString());
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.setNavigationIcon(R.drawable.webview_close);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused and resumed together with the activity so its page stops and
		// restarts with it.
		webView.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request is handled here; an empty grantResults array, as with a
		// cancelled request, counts as denied. The final false asks WebView not to retain the
		// decision.
		if (requestCode == this.locationRequestCode) {
			if (pendingGeoCallback != null) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
				} else {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
				pendingGeoOrigin = null;
				pendingGeoCallback = null;
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	private class ChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			final WebView newWebView = new WebView(ZoneWhiteWebViewActivity.this);
			WebSettings settings = newWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setLoadWithOverviewMode(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setSupportMultipleWindows(true);
			settings.setGeolocationEnabled(true);
			settings.setDomStorageEnabled(true);

			String userAgent = settings.getUserAgentString();
			String softbankUa = getString(R.string.webview_additional_http_user_agent);
			String version = AppUtils.getVersionName(ZoneWhiteWebViewActivity.this);
			userAgent = userAgent + " " + softbankUa + version;
			settings.setUserAgentString(userAgent);

			newWebView.setWebViewClient(new ExternalLinkClient());
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			// Dropping the pending callback means a later permission result for this prompt is
			// ignored.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Where runtime permissions apply and fine location is not granted, the callback is
			// parked and permission requested, with the answer arriving in
			// onRequestPermissionsResult; in every other case the origin is granted at once
			// without retention.
			if (AppUtils.isRuntimePermissionSupported()) {
				if (!AppUtils.hasPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					AppLogger.warn("LOCATION not granted");
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
							locationRequestCode);
					return;
				}
			}
			callback.invoke(origin, true, false);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// The message appears in a native dialog, and result.cancel() lets the page's script
			// continue at once without waiting for the button.
			new AlertDialog.Builder(ZoneWhiteWebViewActivity.this).setMessage(message)
					.setPositiveButton("OK", null).show();
			result.cancel();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
		}

		private class ExternalLinkClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					AppUtils.openUrl(ZoneWhiteWebViewActivity.this, url, true);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.web_open_scheme_error_msg), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}
	}

	class DownloadHandler implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			AppLogger.log(url);
			AppLogger.log(userAgent);
			AppLogger.log(contentDisposition);
			AppLogger.log(mimetype);

			try {
				/* ダウンロード処理 */
				String[] tmpurl = url.split("[\\?#]");
				if (tmpurl.length <= 0) {
					return;
				}
				Uri uri = Uri.parse(tmpurl[0]);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
						| DownloadManager.Request.NETWORK_MOBILE);
				request.setMimeType(mimetype);
				request.setDescription(contentDisposition);
				// The file stays out of the downloads list and a notification is shown while
				// downloading and after it completes.
				request.setVisibleInDownloadsUi(false);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

				DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				downloadManager.enqueue(request);

				Context context = getApplicationContext();
				String text = getResources().getString(R.string.webview_start_downloading);
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} catch (Exception e) {
				// Any failure in setting up the download is logged, and the history check below
				// still runs.
				AppLogger.log("ZoneWhiteWebViewActivity", "onDownloadStart", e);
			}
			// When the download came from the first URL and the WebView has no history, the empty
			// activity is closed.
			if (webView.copyBackForwardList().getSize() == 0) {
				finish();
			}
		}
	}

	private class PageClient extends ActivityWebViewClient {

		public PageClient(Activity activity) {
			super(activity);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			setTitle(view.getTitle());

			// The URL without query or fragment is used as the screen name of the tracker's screen
			// view.
			String[] tmpurl = url.split("[\\?#]");
			if (tmpurl.length > 0 || loggingEnabled || alwaysLoggingUrls.contains(tmpurl[0])) {
				Tracker t = ((ZoneApplication) getApplication()).getTracker();
				t.setScreenName(tmpurl[0]);
				t.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			setTitle(R.string.now_loading);
		}

		// リンク押下時にURLの種別ごとに処理を振り分ける
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the URL itself; false lets it load in
			// place.
			boolean tRet = true;
			Intent i;
			switch (AppUtils.getUrlType(url)) {
			case SCHEME_CLASS:
				try {
					Context context = getApplicationContext();
					AppUtils.IntentSpec intentSpec = AppUtils.parseIntentUrl(context, url);
					// The request code and callback are stored before starting, so
					// onActivityResult can match the result and call the page back.
					resultRequestCode = intentSpec.requestCode;
					resultCallback = intentSpec.callbackName;
					switch (intentSpec.componentType) {
					case ACTIVITY:
						// Only the ACTIVITY case leads to onActivityResult; services and
						// broadcasts give the page no callback.
						startActivityForResult(intentSpec.intent, intentSpec.requestCode);
						break;
					case SERVICE:
						startService(intentSpec.intent);
						break;
					case BROADCAST:
						sendBroadcast(intentSpec.intent);
						break;
					}
				} catch (ActivityNotFoundException e) {
					Context context = getBaseContext();
					String text = getResources().getString(R.string.web_open_scheme_error_msg);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				} catch (Exception e) {
					AppLogger.log("ZoneWebViewClient", "Exception", e);
				}
				break;
			case ZONE_INSIDE:
				// In-app URLs load inside this WebView.
				tRet = false;
				break;
			default:
				// Only whether this intent is null decides the path: non-null sends the URL to
				// AppUtils.openUrl, null lets the WebView load it itself.
				i = AppUtils.createDefaultIntent(getApplicationContext(), url);
				if (null != i) {
					try {
						AppUtils.openUrl(ZoneWhiteWebViewActivity.this, url, true);
					} catch (ActivityNotFoundException e) {
						Context context = getBaseContext();
						String text = getResources().getString(R.string.web_open_scheme_error_msg);
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					} catch (Exception e) {
						AppLogger.debug("click link and Exception");
						e.printStackTrace();
					}
				} else {
					tRet = false;
				}
				break;
			}
			return tRet;
		}
	}
}
