/*
 * Shows the first tutorial page from a bundled HTML asset and, on OK, opens the next screen. That
 * is the terms screen if terms are not yet agreed (with return code 2, so agreeing leads to
 * Tutorial002Activity). If tutorial step 3 is complete, it is Tutorial007Activity pointed at
 * Tutorial008, and otherwise Tutorial002Activity. A token refresh starts in the background on
 * creation, and the page reloads on every resume.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial001Activity extends DataUsageBaseActivity {

    WebView webView;

    class Tutorial001WebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file:")) {
                return false;
            }
            Intent intent = AppUtils.createDefaultIntent(getApplicationContext(), url);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.flush();
        // Layout mode -1 broadcasts FINISH instead of closing only this screen. It is the same
        // value that makes Start002S246Activity leave ssoEnabled false.
        if (LayoutModePreference.getLayoutMode(this) == -1) {
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_001);
        refreshTokenInBackground();
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new Tutorial001WebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.loadUrl("file:///android_asset/tutorial_001.html");

        final ZoneApplication application = (ZoneApplication) this.getApplication();
        // Read once at creation, so a change made while this screen is open does not affect the
        // button.
        final boolean step3Completed = FidoUtil.isTutorialStep3Completed(this.getApplicationContext());

        View button = findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                SharedPreferences sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE);
                // The agreement flag is read from the "pref" file that TermsOfUseAgreementActivity
                // writes.
                if (!sharedPreferences.getBoolean("terms_of_use_agreed_flag-4", false)) {
                    intent = new Intent(Tutorial001Activity.this.getApplicationContext(), TermsOfUseAgreementActivity.class);
                    intent.putExtra("jp.norvemex.mb.dtm.return_activity", 2);
                }
                else if (step3Completed) {
                    intent = new Intent(Tutorial001Activity.this.getApplicationContext(),
                                        Tutorial007Activity.class);
                    // Tutorial007Activity is told which screen follows it, by that screen's simple
                    // class name.
                    intent.putExtra("jp.norvemex.mb.dtm.INTENT_NEXT_ACTIVITY", Tutorial008Activity.class.getSimpleName());
                }
                else {
                    intent = new Intent(Tutorial001Activity.this.getApplicationContext(), Tutorial002Activity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        AppLogger.debug("onResume!!");

        super.onResume();

        // The reload runs on every resume, including the first, right after the loadUrl in
        // onCreate.
        if (webView != null) {
            webView.reload();
            AppLogger.debug("onResume!!&web reload");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        requestReturnToMain();

    }
}
