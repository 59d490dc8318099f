/*
 * Tracks WebView load progress for DataUsageFragment: sets its webReady flag true at 100 and false
 * otherwise, stores the value in progress, and posts a DeferredScriptRunner 200 ms later when a
 * script is waiting.
 */
package jp.norvemex.mb.dtm;

import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.norvemex.mb.util.AppLogger;

class ProgressChromeClient extends WebChromeClient {
    final DataUsageFragment fragment;
    int progress;

    ProgressChromeClient(DataUsageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        AppLogger.debug(
            "DataUsageFragment",
            "url: " + view.getUrl() +
            ", progress: " + newProgress +
            ", deferredScript: " + fragment.deferredScript
        );

        if (newProgress == 100) {
            fragment.webReady = true;
            if (fragment.deferredScript != null) {
                // The runner checks progress again when it runs, reading the value stored below.
                Handler handler = new Handler();
                handler.postDelayed(new DeferredScriptRunner(this, view), 200L);
            }
        } else {
            fragment.webReady = false;
        }

        progress = newProgress;
    }
}
