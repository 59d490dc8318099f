/*
 * Opens the URL carried in the launching intent's data in another app through ACTION_VIEW, then
 * finishes at once. The other methods link a web view to back, forward and reload buttons, handle
 * the back key and the home button, and pause, resume and flush cookie syncing along with the
 * activity lifecycle.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import jp.norvemex.mb.util.AppLogger;

public class ZoneSSOWebView extends AppCompatActivity{
    private WebView webView;
    private ImageButton backButton, forwardButton, reloadButton;

    protected void updateNavButtons() {
        this.backButton.setEnabled(this.webView.canGoBack());
        this.forwardButton.setEnabled(this.webView.canGoForward());

        // Progress below 100 percent means the page is still loading, so the reload button shows
        // the stop image.
        if (this.webView.getProgress() < 100) {
            this.reloadButton.setImageResource(R.drawable.sso_btn_stop);
        } else {
            this.reloadButton.setImageResource(R.drawable.sso_btn_reload);
        }
    }

    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_webview);

        Intent intent = this.getIntent();
        String url = null;
        if (intent != null) {
            url = intent.getDataString();
        }

        //start to browse activity
        AppLogger.debug("request sso url:" + url);
        Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
        startActivity(browse);
        finish();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean hasRes = false;
        // A back-key release that was not canceled steps back in the web view's history when it
        // can and is consumed; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                hasRes = true;
            }
        }

        return hasRes? true : super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        // The action bar's home button closes the activity.
        if (id == android.R.id.home) {
            this.finish();
            consumed = true;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        this.webView.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        this.updateNavButtons();
        this.webView.onResume();
    }

    @Override
    protected void onStop() {
        // CookieManager.flush exists from Lollipop on; older versions persist cookies through
        // CookieSyncManager.sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
        super.onStop();
    }

}
