/*
 * Builds a JSON body of device model, OS name and version, app version code and the typed message,
 * keyed by names the activity holds, then posts it on a background task. The response decides the
 * end: success toasts and closes the activity, failure toasts and re-enables the send button so
 * the text can be sent again.
 */
package jp.norvemex.mb.dtm;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import jp.norvemex.mb.util.Util;

/**
 * Posts the feedback text with the device model, OS and app version to the feedback URL, then
 * closes the screen; a failure is told by a toast and the text stays.
 */
class SendFeedbackClickListener implements View.OnClickListener {
    private final ZoneSendFeedbackActivity activity;

    SendFeedbackClickListener(ZoneSendFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Disabled at once so repeated taps cannot start several posts while one is running.
        v.setEnabled(false);
        final JSONObject body = new JSONObject();
        // A put that throws is only logged, so the keys after it stay out and the post still goes
        // ahead.
        try {
            body.put(activity.hwModelKey, Util.getDeviceModel(activity));
            body.put(activity.osTypeKey, "Android");
            body.put(activity.osVersionKey, Build.VERSION.RELEASE);
            body.put(activity.appVersionCodeKey, Util.getAppVersionCode(activity));
            body.put(activity.messageKey, activity.feedbackText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = Util.getSendFeedbackUrl(activity);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) Util.openConnectionWithUserAgent(activity, new URL(url));
                    try {
                        Util.addCommonHeaders(activity, connection);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        try {
                            out.write(body.toString().getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                        // Any status under 400 counts as sent, e.g. 200 or 302; 404 or 500 fails,
                        // as does any exception in connecting or writing.
                        boolean sent = connection.getResponseCode() < 400;
                        return sent;
                    } finally {
                        // Runs on success and failure alike, after the response code is read.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (sent) {
                    Toast.makeText(activity, R.string.send_feedback_sent, Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity, R.string.send_feedback_failed, Toast.LENGTH_SHORT).show();
                    // Re-enables the send button disabled at the click, leaving the typed text for
                    // a retry.
                    activity.findViewById(R.id.buttonSendFeedback).setEnabled(true);
                }
            }
        }.execute();
    }
}
