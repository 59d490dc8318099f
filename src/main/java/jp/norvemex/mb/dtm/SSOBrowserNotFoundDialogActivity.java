/*
 * An activity with no layout of its own. It shows an alert with the sso_browser_not_found message
 * and an OK button, and finishes itself when the alert is dismissed.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that no browser can open the SSO login page, then closes.
 */
public class SSOBrowserNotFoundDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.sso_browser_not_found)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // OK has no handler of its own. Any dismissal, including OK, ends here and
                        // finishes the activity.
                        finish();
                    }
                })
                .show();
    }
}
