/*
 * Runs the fragment's parked WebView script, then clears it, but only if the chrome client's last
 * recorded progress is still 100 when this delayed post fires.
 */
package jp.norvemex.mb.dtm;

import android.webkit.WebView;

class DeferredScriptRunner implements Runnable {
    final ProgressChromeClient chromeClient;
    final WebView view;

    DeferredScriptRunner(ProgressChromeClient client, WebView view) {
        chromeClient = client;
        this.view = view;
    }

    @Override
    public void run() {
        if (chromeClient.progress == 100) {
            chromeClient.fragment.runScript(
                view,
                chromeClient.fragment.deferredScript
            );

            chromeClient.fragment.deferredScript = null;
        }
    }
}
