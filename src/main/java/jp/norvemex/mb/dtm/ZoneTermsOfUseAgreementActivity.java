/*
 * Shows the bundled terms-of-use HTML asset in a WebView, together with an agree checkbox, an
 * agree button and a cancel button. Each control gets its own listener class, and every listener
 * receives this activity. The back key never closes the screen: it only steps back through the
 * WebView's history. The WebView is detached from its parent and destroyed in onDestroy.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * 利用規約に同意して頂く画面。
 */
public class ZoneTermsOfUseAgreementActivity extends Activity {

	/**
	 * Kept as a field because onKeyDown and onDestroy both use it after onCreate.
	 */
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use_agreement);

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new TermsWebViewClient(this));
		webView.loadUrl("file:///android_asset/terms_of_use.html");

		((LinearLayout) findViewById(R.id.checkAgreeBackground)).setOnClickListener(new AgreeRowClickListener(this));
		((CheckBox) findViewById(R.id.checkAgree)).setOnCheckedChangeListener(new AgreeCheckedChangeListener(this));
		((Button) findViewById(R.id.buttonAgree)).setOnClickListener(new AgreeButtonListener(this));
		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(new CancelButtonListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// WebViewを親のViewGroupから外してから破棄する
		ViewGroup viewGroup = (ViewGroup) webView.getParent();
		viewGroup.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = false;
		switch (keyCode) {
		// 戻るキーは常にこの画面で消費する
		case KeyEvent.KEYCODE_BACK:
			used = true;
			// When there is no page history, back does nothing at all, because the event is
			// consumed here and never reaches the activity's default back handling.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		default:
			used = super.onKeyDown(keyCode, event);
		}
		return used;
	}
}
