/*
 * Shows the prepaid recharge page in the base class's web view and manages its toolbar and
 * notices. The toolbar's navigation button opens the drawer while one web view exists. When a page
 * opens a pop-up window it becomes a close button, and it is switched back once only one view
 * remains. An update broadcast, and a stored flag checked on resume, both show the latest-version
 * notice. In onCreate, a cached application flag either reports a cancel result and resets app
 * state or lets a one-time notice dialog appear. PageClient loads links inside the web view until
 * the first page finishes, then hands non-file URLs to AppUtils.openUrl.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class PrepaidViewActivity extends ZoneWebViewActivity {

	AlertDialog dialog;
	Toolbar toolbar;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
	 * activity's whole lifetime.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			showLatestVersionNotice();
		}
	};

	/**
	 * Restores the menu icon and drawer action, undoing the close button set in onCreateWindow.
	 */
	private void setupToolbar() {
		toolbar.setNavigationIcon(R.drawable.ic_menu_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});
	}

	@Override
	protected void closeWindow() {
		super.closeWindow();
		// After the base class closes a window, a single remaining view means no pop-up is open,
		// so the drawer button returns.
		if (webViews.size() == 1) {
			setupToolbar();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupContent(R.layout.activity_prepaid_view);
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.prepaid_view_header_bg));
		setupToolbar();

		registerReceiver(updateReceiver, new IntentFilter(
				"jp.norvemex.mb.dtm.INTENT_UPDATE_AVAILABLE"));
		findViewById(R.id.webViewSharedButton).setVisibility(View.GONE);

		// Clients for the first web view. Views opened later get theirs in onCreateWindow.
		currentWebView.setWebViewClient(new PageClient(this));
		currentWebView.setWebChromeClient(new ChromeClient());
		String url = UrlConfig.getPrepaidRechargeUrl(this);
		currentWebView.loadUrl(url);

		ZoneApplication app = (ZoneApplication) getApplication();
		boolean fidoActive = app.getCachedFlag();
		// When the cached flag is set, a FAILURE cancel result is sent and app state is reset
		// instead of showing the notice.
		if (fidoActive) {
			Activity context = PrepaidViewActivity.this;
			FidoUtil.sendCancelResult(context, "FAILURE",
					"FIDO_APP_OTHER_ERROR", null, "prepaid_user");
			FidoUtil.resetAppState(context);
		} else if (AppUtils.shouldShowNotice013(this)) {
			// The flag is cleared before the dialog is shown, so the notice appears once even if
			// the user never taps OK.
			AppUtils.setShow013Flag(this, false);
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_013, null);
			dialog = new AlertDialog.Builder(this).setView(view).create();
			dialog.show();
			View okButton = view.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZoneApplication app = (ZoneApplication) getApplication();
					// A stored return URI is opened in a new task through ACTION_VIEW, and app
					// state is reset. The dialog is dismissed either way.
					if (app.getReturnUri() != null) {
						Uri returnUri = app.getReturnUri();

						Intent launchIntent = new Intent(Intent.ACTION_VIEW,
								returnUri);
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PrepaidViewActivity.this.startActivity(launchIntent);

						FidoUtil.resetAppState(PrepaidViewActivity.this);
					}

					dialog.dismiss();

				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateReceiver);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes the drawer first, then steps back in web history, then closes the window.
		// Returning true keeps the base class from also handling the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawers();
			} else if (currentWebView.canGoBack()) {
				currentWebView.goBack();
			} else {
				closeWindow();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		AppLogger.flush();
		super.onPause();
		// Dismissed on pause so the dialog doesn't stay attached while the activity is in the
		// background.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		AppLogger.flush();
		super.onResume();
		Context context = getApplicationContext();
		if (AppUtils.isUpdateAvailable(context)) {
			showLatestVersionNotice();
		}
	}

	class ChromeClient extends ZoneWebViewActivity.ChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			// Only the currently shown window closes. Close requests from other views are ignored.
			if (currentWebView == window) {
				closeWindow();
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			toolbar.setNavigationIcon(R.drawable.webview_close);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeWindow();
				}
			});
			// The client and download handler below are set after this call, on whatever view
			// currentWebView then refers to.
			super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			currentWebView.setWebChromeClient(new ChromeClient());
			currentWebView.setDownloadListener(new DownloadHandler());
			// Returning true tells WebView the host has handled the new-window request.
			return true;
		}
	}

	class DownloadHandler extends ZoneWebViewActivity.DownloadHandler implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype,
				long contentLength) {
			super.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
			// After the base handles a download, a single remaining view gets the menu icon back.
			if (webViews.size() == 1) {
				setupToolbar();
			}
		}
	}

	class PageClient extends ZoneWebViewActivity.PageClient {

		/**
		 * True until the first onPageFinished. This class never sets it back to true.
		 */
		boolean loading = true;

		public PageClient(Activity activity) {
			super(activity);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loading = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = true;
			AppLogger.debug("url: " + url);
			// Returning true stops WebView from loading file: URLs.
			if (url.startsWith("file:")) {
				AppLogger.debug("shouldOverrideUrlLoading: true");
			} else {
				//ページ読み込み中の場合は飛ばないデフォルトの処理
				if (loading) {
					// While the first page is still loading, returning false lets WebView follow
					// the URL itself.
					ret  = false;
					AppLogger.debug("shouldOverrideUrlLoading: true and flag:" + loading);
				} else {
					AppLogger.debug("super shouldOverrideUrlLoading");
					try {
						AppLogger.debug("ZoneWebviewActivity shouldOverrideUrlLoading and start activity");
						// Once loading has finished, every other URL is passed to openUrl and ret
						// stays true so the web view doesn't navigate. A failure shows a toast.
						AppUtils.openUrl(PrepaidViewActivity.this, url, false);
					} catch (Exception e) {
						AppLogger.debug("click link and Exception");
						e.printStackTrace();
						Toast.makeText(PrepaidViewActivity.this, R.string.web_open_scheme_error_msg,
								Toast.LENGTH_SHORT).show();
					}
				}
			}


			return ret;
		}
	}
}
