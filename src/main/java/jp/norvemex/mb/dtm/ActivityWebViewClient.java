/*
 * Answers WebView requests that need the user's decision (form resubmission, HTTP authentication
 * and certificate errors) by showing an AlertDialog on the Activity held through a weak reference.
 * Each callback first checks that the Activity is still reachable. It then builds a dialog whose
 * buttons settle the pending request, and falls back to the negative answer when the Activity is
 * gone or the dialog cannot be shown. Each button and each fallback makes exactly one settling
 * call: one Message is sent, or proceed or cancel is called.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.norvemex.mb.util.AppUtils;

public class ActivityWebViewClient extends WebViewClient {
    /**
     * Held weakly so that this client, which the WebView keeps, does not keep a finished Activity
     * alive; each of the three callbacks reads it once and treats null as a gone Activity.
     */
    WeakReference<Activity> activityRef;
    public ActivityWebViewClient(Activity activity) {
        super();
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
        Activity activity = activityRef.get();
        // With no Activity there is no window to host a dialog, so the page is told not to resend
        // the form data rather than being left waiting for an answer.
        if (activity == null) {
            dontResend.sendToTarget();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.webview_resend_confirmation);
        builder.setPositiveButton(R.string.webview_resend, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                resend.sendToTarget();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dontResend.sendToTarget();
            }
        });
        // show() throws BadTokenException when the Activity's window token is no longer valid, for
        // example after it has finished; the request is then answered with dontResend, as if the
        // user had cancelled.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            dontResend.sendToTarget();
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        Activity activity = activityRef.get();
        if (activity == null) {
            handler.cancel();
            return;
        }
        // Inflated without a parent because the dialog supplies its own container; the description
        // is the string resource formatted with host and realm as its two arguments.
        final View dialogView = View.inflate(activity, R.layout.fragment_webview_auth_dialog, null);
        ((TextView) dialogView.findViewById(R.id.description)).setText(activity.getString(R.string.webview_basic_auth_required, host, realm));
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The fields are read when OK is tapped, not when the dialog is built, so the
                // handler receives whatever the user typed, empty strings included.
                String userName = ((EditText) dialogView.findViewById(R.id.user_name)).getText().toString();
                String password = ((EditText) dialogView.findViewById(R.id.password)).getText().toString();
                handler.proceed(userName, password);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        // As with form resubmission, a dialog that cannot be shown cancels the authentication
        // request.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            handler.cancel();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Activity activity = activityRef.get();
        if (activity == null) {
            handler.cancel();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A LinearLayout with MATCH_PARENT params is the root that the error layout is inflated
        // into, and this wrapper, not the inflated layout, becomes the dialog's view.
        LinearLayout sslLayout = new LinearLayout(activity);
        sslLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View.inflate(activity, R.layout.dialog_ssl_error, sslLayout);

        // Issued-to shows the certificate's common name and issued-by its organization name; both
        // validity dates are passed to AppUtils.formatTimestamp as epoch milliseconds.
        SslCertificate certificate = error.getCertificate();
        String to = certificate.getIssuedTo().getCName();
        String by = certificate.getIssuedBy().getOName();
        ((TextView) sslLayout.findViewById(R.id.ssl_error_issued_to_cn)).setText(to);
        ((TextView) sslLayout.findViewById(R.id.ssl_error_issued_by_o)).setText(by);
        ((TextView) sslLayout.findViewById(R.id.ssl_error_not_before_date)).setText(AppUtils.formatTimestamp(certificate.getValidNotBeforeDate().getTime()));
        ((TextView) sslLayout.findViewById(R.id.ssl_error_not_after_date)).setText(AppUtils.formatTimestamp(certificate.getValidNotAfterDate().getTime()));

        builder.setTitle(R.string.webview_ssl_error_title);
        builder.setView(sslLayout);

        builder.setPositiveButton(R.string.webview_ssl_error_proceed, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setNegativeButton(R.string.webview_ssl_error_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        // A dialog that cannot be shown cancels the request, the same result as when the Activity
        // is gone.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            handler.cancel();
        }
    }
}
