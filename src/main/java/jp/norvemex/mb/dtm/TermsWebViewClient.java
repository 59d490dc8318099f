/*
 * Decides per link whether the WebView loads it: file URLs stay inside, anything else is handed to
 * an intent from Util.createIntent.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.norvemex.mb.util.Util;

/**
 * Keeps the bundled terms pages in the WebView and opens any other link outside it.
 */
class TermsWebViewClient extends WebViewClient {
    private final Activity activity;

    TermsWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:")) {
            return false;
        }
        Intent intent = Util.createIntent(activity, url);
        if (intent != null) {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // True stops the WebView from loading the link even when no intent was made or starting it
        // threw.
        return true;
    }
}
