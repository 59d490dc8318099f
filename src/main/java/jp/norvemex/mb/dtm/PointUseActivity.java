/*
 * Lets the user spend some or all of their stored point balance and submits the chosen amount to
 * the use-point API. Clicking apply validates the amount and asks for confirmation. Confirming
 * starts an ApplyPointTask, which shows a progress dialog, gets or refreshes an access token and
 * posts the XML request off the UI thread. It then shows a result dialog on the UI thread. On
 * success the OK button finishes the screen with RESULT_OK; on failure the screen stays open so
 * the user can try again. The activity keeps the task in applyTask so a second request can't start
 * while one is running.
 */
package jp.norvemex.mb.dtm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class PointUseActivity extends DataUsageBaseActivity {
    /**
     * XML request body. The %d is filled by String.format with Locale.US so the digits are plain
     * ASCII, e.g. 500 gives <usePoint>500</usePoint>.
     */
    final String requestTemplate =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<UsePoint>" +
            "<usePointInfoRequest>" +
            "<usePoint>%d</usePoint>" +
            "</usePointInfoRequest>" +
            "</UsePoint>";
    /**
     * Kept so the confirm handler can see whether a request is still RUNNING and skip starting a
     * second one.
     */
    ApplyPointTask applyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_use);
        findViewById(R.id.toolBar).setBackgroundColor(ContextCompat.getColor(this, R.color.point_info_head));
        enableHomeUp();
        setTitle(R.string.point_info_use_point_title);

        // Balance from default preferences, 0 when it was never stored. With 0 and "all" selected,
        // inputPoint stays 0, which fails the > 0 test below, so no dialog appears and nothing is
        // sent.
        final int points = PreferenceManager.getDefaultSharedPreferences(this).getInt("sbif_point_info_point", 0);
        TextView textPoint = (TextView) findViewById(R.id.text_point);
        // Locale.US with "%,d" groups thousands with commas, e.g. 12345 shows as "12,345".
        textPoint.setText(String.format(Locale.US, "%,d", points));

        final RadioButton radioAll = (RadioButton) findViewById(R.id.radio_all);
        final RadioButton radioPartial = (RadioButton) findViewById(R.id.radio_partial);
        final View useAllPointBox = findViewById(R.id.use_all_point_box);
        final View editPointBox = findViewById(R.id.edit_point_box);
        final EditText editPoint = (EditText) findViewById(R.id.edit_point);

        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both radio buttons set their own and each other's checked state by hand, which keeps
        // exactly one selected.
        radioAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard can only be hidden through a focused view's window token, so
                // nothing is done when no view has focus.
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                radioAll.setChecked(true);
                radioPartial.setChecked(false);
                useAllPointBox.setAlpha(1.0f);
                editPointBox.setVisibility(View.INVISIBLE);
            }
        });

        radioPartial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPointBox.setVisibility(View.VISIBLE);
                radioAll.setChecked(false);
                radioPartial.setChecked(true);
                editPoint.requestFocus();
                inputMethodManager.showSoftInput(editPoint, 0);
                useAllPointBox.setAlpha(0.5f);
            }
        });

        findViewById(R.id.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer.MIN_VALUE marks an invalid entry, so the inputPoint > 0 test below skips
                // the confirmation.
                int inputPoint = 0;
                if (radioAll.isChecked()) {
                    inputPoint = points;
                } else {
                    String pointText = editPoint.getText().toString();
                    try {
                        inputPoint = Integer.parseInt(pointText);
                    } catch (NumberFormatException e) {
                        AppLogger.warn("Can't parse string: \"" + pointText + "\"");
                        inputPoint = Integer.MIN_VALUE;
                    }
                    // parseInt alone would accept "+5", so the regex also demands ASCII digits
                    // only. With a balance of 1000: "1500" fails because it is over the balance,
                    // "0" fails because it is <= 0, and "99999999999" overflows into the catch,
                    // giving MIN_VALUE.
                    if (!pointText.matches("\\A[0-9]+\\z") || inputPoint > points || inputPoint <= 0) {
                        // Invalid value
                        AppLogger.debug("invalid value. pointText: \"" + pointText + "\", inputPoint: " + inputPoint + ", points: " + points);
                        new AlertDialog.Builder(PointUseActivity.this)
                                .setTitle(R.string.point_info_use_point_invalid_title)
                                .setMessage(getString(R.string.point_info_use_point_invalid_body, points))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        // Resets even a parsed value such as 1500, which would otherwise pass the
                        // > 0 test.
                        inputPoint = Integer.MIN_VALUE;
                    }
                }
                if (inputPoint > 0) {
                    // Ask user for confirmation.
                    final int confirmedPoint = inputPoint;
                    new AlertDialog.Builder(PointUseActivity.this)
                            .setTitle(R.string.point_info_use_point_confirmation_title)
                            .setMessage(getString(R.string.point_info_use_point_confirmation_body, inputPoint))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // An AsyncTask runs only once, so each confirmation builds a
                                    // new task. A task that is still RUNNING blocks a duplicate
                                    // submit.
                                    if (applyTask == null || applyTask.getStatus() != AsyncTask.Status.RUNNING) {
                                        applyTask = new ApplyPointTask();
                                        // Runs on the thread pool rather than the default serial
                                        // executor, so it doesn't queue behind other AsyncTasks.
                                        applyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, confirmedPoint);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
        });
    }

    /**
     * The input is the point amount and the result is success. errorCode is written during
     * doInBackground and read in onPostExecute through showResult; it stays null when no status
     * code was parsed.
     */
    class ApplyPointTask extends AsyncTask<Integer, Boolean, Boolean> {
        ProgressDialog progressDialog;
        int pointsToUse;
        String errorCode;

        @Override
        protected void onPreExecute() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(PointUseActivity.this);
            progressDialog.setMessage(getString(R.string.point_info_use_point_applying));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return applyPoints(params);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            showResult(isSuccess);
        }

        /**
         * Posts the formatted body with the bearer token, then walks the XML response with a pull
         * parser. Only a statusCode of "0000" counts as success. Any other code is stored in
         * errorCode. Any exception from the connection or the parser returns false and leaves
         * errorCode untouched.
         */
        private boolean sendRequest(String accessToken, int points) {
            boolean isSuccess = false;
            Context context = getApplicationContext();
            InputStream in = null;
            try {
                String body = String.format(Locale.US, requestTemplate, points);
                HttpURLConnection connection = AppUtils.openBearerPostConnection(context,
                        AppUtils.getUsePointApiUrl(context), accessToken, body);
                AppLogger.debug("request body: " + body);

                in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(in, null);
                int event = parser.getEventType();
                String statusCode = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "statusCode":
                                // nextText moves to the matching end tag. If several statusCode
                                // tags appear, the last one wins.
                                statusCode = parser.nextText();
                                AppLogger.debug("statusCode: " + statusCode);
                                break;
                            case "resultStatus":
                                // resultStatus is only logged and does not affect the outcome.
                                String resultStatus = parser.nextText();
                                AppLogger.debug("resultStatus: " + resultStatus);
                                break;
                        }
                    }
                    event = parser.next();
                }
                // A missing statusCode tag leaves null here. That counts as failure and sets
                // errorCode to null.
                if (!"0000".equals(statusCode)) {
                    errorCode = statusCode;
                } else {
                    isSuccess = true;
                }
            } catch (Exception e) {
                // Treated as failure.
            } finally {
                // Closes the response stream on every path, including after an exception.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return isSuccess;
        }

        /**
         * Returns false without a request when no refresh token is stored. With an invalid token
         * it refreshes first. An SsoException from the refresh or send is logged and ends as
         * failure with errorCode still null.
         */
        protected Boolean applyPoints(Integer... params) {
            boolean isSuccess = false;
            Context context = getApplicationContext();
            if (AppUtils.hasRefreshToken(context)) {
                pointsToUse = params[0];
                AccessToken accessToken = AppUtils.initAuthManager(context);
                if (accessToken.isValid()) {
                    isSuccess = sendRequest(accessToken.getToken(), pointsToUse);
                } else {
                    try {
                        AppLogger.debug("[712]refreshToken");
                        accessToken.refresh();
                        isSuccess = sendRequest(accessToken.getToken(), pointsToUse);
                    } catch (SsoException e) {
                        String apiErrorMessage = SsoException.getErrorMessage(e.getMessage(), e.getDetail());
                        AppLogger.error("Member portal SSO error: " + apiErrorMessage);
                    }
                }
            }
            return isSuccess;
        }

        /**
         * Runs on the UI thread. Failure text comes from the base class's buildErrorMessage. Only
         * the success dialog's OK button finishes the activity, passing RESULT_OK to the caller.
         */
        protected void showResult(final boolean isSuccess) {
            progressDialog.dismiss();
            String title;
            String body;
            if (isSuccess) {
                title = getString(R.string.point_info_use_point_succeeded_title);
                body = getString(R.string.point_info_use_point_succeeded_body);
                AppUtils.sendGaEvent(getApplication(), "Tポイント申込", "Tポイント料金割引完了");
            } else {
                // Status code "4302" is shown as a warning.
                title = "4302".equals(errorCode) ? getString(R.string.ci_error_message_title_warning)
                        : getString(R.string.ci_error_message_title_notice);
                body = buildErrorMessage(errorCode, true);
            }
            new AlertDialog.Builder(PointUseActivity.this)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (isSuccess) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    })
                    .show();
        }
    }  // class ApplyPointTask
}
