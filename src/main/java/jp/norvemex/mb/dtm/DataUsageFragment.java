/*
 * Shows the device's remaining data allowance from a JSON response cached in shared preferences
 * under "speed_limit_api_result". updateDataUsage draws it as an animated counter in a local HTML
 * page inside a WebView, a pie chart, a closing-period line, a status line and a function button
 * whose action depends on the response. A refresh is asked for by broadcasting
 * REQUEST_DATA_USAGE_UPDATE, and the answer arrives as DATA_USAGE_UPDATED on usageReceiver, which
 * is registered in onResume and unregistered in onPause. Scripts for the WebView go through
 * runOrDefer, which parks them in deferredScript until ProgressChromeClient reports the page
 * loaded and DeferredScriptRunner runs them. Dialogs list the apps with the most traffic through
 * LoadAppsTask and cancel a speed-limit reservation through HttpPostTask.
 */
package jp.norvemex.mb.dtm;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.mb.util.HttpPostTask;
import jp.norvemex.mb.util.RequestCallback;

public class DataUsageFragment extends BaseFragment {
    /**
     * Shared by requestRefresh, cancelReservation and usageReceiver; the cancellation callbacks
     * set it back to null after dismissing it, and requestRefresh creates a new one only when none
     * is showing.
     */
    ProgressDialog progressDialog;
    /**
     * Kept so that cancelReservation can refuse to start a second cancellation request while this
     * one is RUNNING.
     */
    HttpPostTask speedLimitTask;

    /**
     * Holds the latest script asked for before the WebView finished loading; a newer call
     * overwrites an older one, so only the last runs, and it is cleared once run by runOrDefer or
     * DeferredScriptRunner.
     */
    String deferredScript;
    final int retryLimit = 3;
    /**
     * Placeholder put into the total-allowance text whenever there is no usable figure, on both
     * the failure path and the non-zero result-code path.
     */
    final String emptyValue2 = "-.--";

    /**
     * Previous parse of the cached JSON; its remaining amount and use percent become the start
     * point of the next counter and pie animation. Set to null on the failure path.
     */
    DataUsageResponse lastInfo = null;
    /**
     * Set on the failure path so that the next good update animates from zero instead of from
     * current values; cleared as soon as that branch uses it.
     */
    boolean resetPending = false;
    /**
     * True only while the last load progress reported by ProgressChromeClient is 100.
     */
    boolean webReady = false;

    /**
     * Returns early for a null view or one already showing a page whose URL does not start with
     * "about:", so a loaded page is not wiped. Otherwise loads an empty document, makes the
     * background transparent, and turns on JavaScript, which runScript depends on, plus pinch zoom
     * without on-screen controls.
     */
    private void resetWebView(final WebView view) {
        if (view == null || view.getUrl() != null && !view.getUrl().startsWith("about:")) {
            return;
        }

        view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        view.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        view.setVisibility(View.VISIBLE);

        // Below API 19 the WebView is drawn in a software layer; from API 19 on its layer type is
        // left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Runs the script at once when the page is loaded, clearing any parked one so it cannot run
     * later over this one; otherwise parks it for DeferredScriptRunner.
     */
    private void runOrDefer(WebView view, String script) {
        AppLogger.debug("initialized: " + webReady);

        if (webReady) {
            deferredScript = null;
            runScript(view, script);
        } else {
            deferredScript = script;
        }
    }

    /**
     * Plays three fade-out/fade-in pairs of 250 ms each one after another: six animators, 1.5 s in
     * total, ending at full opacity.
     */
    private void pulseText(final TextView textView) {
        final AnimatorSet animatorSet = new AnimatorSet();
        final ArrayList<Animator> animators = new ArrayList<>();

        for (int i = 0; i < 3; i++) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.0f);
            fadeOut.setDuration(250);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f);
            fadeIn.setDuration(250);

            animators.add(fadeOut);
            animators.add(fadeIn);
        }

        animatorSet.playSequentially(animators);
        animatorSet.start();
    }

    // ----------------------------------------------------------------------
    // Nested types
    // ----------------------------------------------------------------------

    class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppTraffic>> {
        /**
         * Background task behind the app-traffic dialog: doInBackground collects per-app byte
         * totals off the main thread, and onPostExecute fills the dialog's container on the main
         * thread.
         */
        Activity activity;
        View container;

        LoadAppsTask(Activity activity, View container) {
            this.activity = activity;
            this.container = container;
        }

        /**
         * Reads received and sent byte counts for each installed app's uid from TrafficStats and
         * keeps the app only if neither count is UNSUPPORTED and their sum is not zero. An
         * exception stops the scan but keeps the apps gathered so far. The ascending sort followed
         * by reverse gives descending order: totals of 5 MB, 20 MB and 1 MB come out as 20, 5, 1.
         */
        @Override
        protected ArrayList<AppTraffic> doInBackground(Void... params) {
            ArrayList<AppTraffic> appTraffics = new ArrayList<>();
            PackageManager packageManager = activity.getPackageManager();

            try {
                for (ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                    long rx = TrafficStats.getUidRxBytes(info.uid);
                    long tx = TrafficStats.getUidTxBytes(info.uid);

                    if (rx != TrafficStats.UNSUPPORTED && tx != TrafficStats.UNSUPPORTED && rx + tx != 0) {
                        appTraffics.add(new AppTraffic(info, rx + tx));
                    }
                }
            } catch (Exception e) {
                AppLogger.warn("DataUsageFragment", "failed to get application info");
            }

            if (appTraffics.size() > 0) {
                Collections.sort(appTraffics, new TrafficComparator());
                Collections.reverse(appTraffics);
            }

            return appTraffics;
        }

        /**
         * Runs on the main thread, so the views in the dialog can be changed here.
         */
        @Override
        protected void onPostExecute(ArrayList<AppTraffic> result) {
            showGluttonyApps(result);
        }

        /**
         * Hides the spinner, then adds one row with icon and label per app. The byte count is only
         * logged, not displayed. An empty list hides the box and shows the not-found text instead.
         */
        protected void showGluttonyApps(ArrayList<AppTraffic> appTraffics) {
            container.findViewById(R.id.gluttony_app_processing).setVisibility(View.GONE);
            PackageManager pm = activity.getPackageManager();
            LinearLayout appsBox =
                (LinearLayout) container.findViewById(R.id.gluttony_app_box);

            if (appTraffics.size() != 0) {
                LayoutInflater inflater = activity.getLayoutInflater();
                int count = 0;

                for (AppTraffic appTraffic : appTraffics) {
                    ApplicationInfo info = appTraffic.getInfo();
                    long bytes = appTraffic.getBytes();

                    AppLogger.debug("package name: " + info.packageName +
                        ", name: " + pm.getApplicationLabel(info).toString() +
                        ", bytes: " + bytes);

                    View appView = inflater.inflate(R.layout.part_gluttony_app, appsBox, false);
                    ImageView iconView = (ImageView) appView.findViewById(R.id.gluttony_app_icon);
                    iconView.setImageDrawable(pm.getApplicationIcon(info));
                    TextView nameView = (TextView) appView.findViewById(R.id.gluttony_app_name);
                    nameView.setText(pm.getApplicationLabel(info));
                    nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.text_size_small_int));
                    appsBox.addView(appView);

                    // Counts rows already added, so with five apps only the first three, which are
                    // the three largest after the sort, are shown.
                    if (++count >= 3) {
                        break;
                    }
                }
            } else {
                appsBox.setVisibility(View.GONE);
                container.findViewById(R.id.gluttony_app_not_found).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pairs an installed app with its received-plus-sent byte total.
     */
    class AppTraffic {
        ApplicationInfo info;
        long bytes;

        AppTraffic(ApplicationInfo info, long bytes) {
            this.info = info;
            this.bytes = bytes;
        }

        ApplicationInfo getInfo() {
            return info;
        }

        long getBytes() {
            return bytes;
        }
    }

    /**
     * Orders AppTraffic items by byte count, ascending; it compares with < and > so no difference
     * of two longs has to fit in an int.
     */
    class TrafficComparator implements Comparator {
        public int compareTraffic(AppTraffic traffic1, AppTraffic traffic2) {
            long bytes1 = traffic1.getBytes();
            long bytes2 = traffic2.getBytes();

            return bytes1 < bytes2 ? -1 : bytes1 > bytes2 ? 1 : 0;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            // Only AppTraffic elements are valid; any other type fails with a ClassCastException
            // on the cast.
            return compareTraffic((AppTraffic) obj1, (AppTraffic) obj2);
        }
    }

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    final void runScript(WebView view, String script) {
        // From API 19 the script runs through evaluateJavascript and its result is discarded;
        // older versions load it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, null);
        } else {
            view.loadUrl("javascript:" + script);
        }
    }

    /**
     * Shows the swipe spinner and, when canceling is true, also a non-cancelable progress dialog,
     * then broadcasts the update request; usageReceiver stops the spinner and dismisses the dialog
     * when the result arrives. Every caller shown passes true.
     */
    private void requestRefresh(boolean canceling) {
        final Activity activity = activityRef.get();
        swipeRefresh.setRefreshing(true);

        // Skips creating a dialog when one is already showing, so dialogs do not stack on repeated
        // taps.
        if (canceling && (progressDialog == null || !progressDialog.isShowing())) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.data_usage_refreshing));
            progressDialog.show();
        }

        activity.sendBroadcast(new Intent("jp.norvemex.mb.dtm.REQUEST_DATA_USAGE_UPDATE"));
    }

    /**
     * Sends the reservation-cancel request and reports the outcome in a dialog. Nothing is sent if
     * a request is already RUNNING, or if the stored JSON is missing or does not parse.
     */
    private void cancelReservation() {
        if (speedLimitTask != null && speedLimitTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        final DataUsageBaseActivity activity = (DataUsageBaseActivity) activityRef.get();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored response supplies the threshold quoted in the result messages and the
        // encryptionItem and msn values for the request body.
        final String speedLimitJson = sp.getString("speed_limit_api_result", null);

        if (speedLimitJson == null) {
            return;
        }

        DataUsageResponse info;

        try {
            info = new DataUsageResponse(speedLimitJson);
        } catch (JSONException e) {
            return;
        }

        // Read before sending so that the success message can quote the threshold of the
        // reservation being cancelled.
        final String threshold = info.getOrderThreshold();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.data_usage_reservation_applying));
        progressDialog.setCancelable(false);

        // Each callback first dismisses the progress dialog and clears the field, so a later
        // requestRefresh can create a fresh one.
        speedLimitTask = new HttpPostTask(activity, new RequestCallback() {
            @Override
            public void onResult(String jsonString) {
                progressDialog.dismiss();
                progressDialog = null;
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setCancelable(false);
                DataUsageResponse info = null;

                try {
                    info = new DataUsageResponse(jsonString);
                } catch (JSONException ignore) {}

                if (info != null && "0".equals(info.getResultCode())) {
                    AppUtils.sendGaEvent(activity.getApplication(), "データ通信量申込", "データ通信量予約キャンセル完了");

                    dialog
                        .setTitle(R.string.data_usage_cancel_succeeded_title)
                        .setMessage(getString(R.string.data_usage_cancel_succeeded, threshold))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reload();
                            }
                        });
                } else {
                    String errorMessage;
                    String title;

                    // Error text is chosen in this order: the activity's helpers when an error
                    // code is present, then the response's own message, then a generic text when
                    // the body did not parse at all.
                    if (info != null) {
                        String errorCode = info.getErrorCode();

                        if (errorCode != null) {
                            errorMessage = activity.buildErrorMessage(errorCode, true);
                            title = activity.getErrorTitle(errorCode);
                        } else {
                            errorMessage = info.getErrorMessage(activity);
                            title = getString(R.string.data_usage_reservation_failed_title);
                        }
                    } else {
                        errorMessage = getString(R.string.data_usage_reservation_failed_other);
                        title = getString(R.string.data_usage_reservation_failed_title);
                    }

                    dialog
                        .setTitle(title)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reload();
                            }
                        });

                    AppLogger.debug(jsonString);
                }

                dialog.show();
                activity.saveSpeedLimitResult(jsonString);
            }

            @Override
            public void onResult(String text, boolean isSslError) {
                progressDialog.dismiss();
                progressDialog = null;
                AppLogger.flush();
                activity.showErrorDialog(text);
            }

            @Override
            public void onError(String text) {
                progressDialog.dismiss();
                progressDialog = null;
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog
                    .setMessage(R.string.data_usage_reservation_failed_other)
                    .setPositiveButton(R.string.ok, null);
                dialog.show();
            }
        });

        // Starts from the common body built by AppUtils, replaces encryptionItem with the stored
        // response's value and adds msn; a JSONException from put is ignored and the body is sent
        // as it stands.
        JSONObject json = AppUtils.buildPostJson(activity, true);
        json.remove("encryptionItem");

        try {
            json.put("encryptionItem", info.getEncryptionItem());
            json.put("msn", info.getMsn());
        } catch (JSONException ignore) {}

        // The dialog is shown before the task starts. THREAD_POOL_EXECUTOR lets the request run
        // alongside other AsyncTasks instead of queueing behind them; the parameters are the
        // cancel URL followed by the JSON body.
        progressDialog.show();
        speedLimitTask.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            new String[] { AppUtils.getSpeedLimitCancelApiUrl(activity), json.toString()}
        );
    }

    /**
     * Both methods only send a broadcast; updateDataUsage calls them to switch the charge-setting
     * menu depending on the response.
     */
    private void enableChargeMenu() {
        activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.ENABLE_DATA_CHARGE_SETTING_MENU"));
    }

    private void disableChargeMenu() {
        activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.DISABLE_DATA_CHARGE_SETTING_MENU"));
    }

    // ----------------------------------------------------------------------
    // Overrides and overloads
    // ----------------------------------------------------------------------

    @Override
    public CharSequence getTitle(Context ctx) {
        return ctx.getString(R.string.MainActivity_data_usage);
    }

    /**
     * Redraws the whole screen from the cached JSON; success is the result reported by the update
     * broadcast, and reload passes true. Failure, meaning a failed broadcast, missing permission,
     * missing or invalid JSON, or data older than 60 days, shows a placeholder state and returns.
     * A result code of "0" draws the figures and a status-specific button; any other code shows an
     * error message. Every path except the failure path ends by caching the response in lastInfo.
     */
    protected void updateDataUsage(boolean success) {
        AppLogger.debug("updateDataUsage: " + success);
        final Context ctx = activityRef.get();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

        }

        // The views are looked up on each call through findViewByIdSafe and are not cached in
        // fields.
        final WebView dataRemain = (WebView) findViewByIdSafe(R.id.data_usage_remain);
        final View graphBox = findViewByIdSafe(R.id.graph_box);
        final PieChartView graph = (PieChartView) findViewByIdSafe(R.id.graph);

        // The chart is given a hardware layer on every API level except 23.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            graph.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        AutoRotateTextView rotateTextView = (AutoRotateTextView) findViewByIdSafe(R.id.rotate_text_view);
        rotateTextView.start();

        final TextView updateStatus = (TextView) findViewByIdSafe(R.id.data_usage_status);
        final TextView closingDate = (TextView) findViewByIdSafe(R.id.closing_date);
        final TextView message = (TextView) findViewByIdSafe(R.id.data_usage_message);
        final Button funcButton = (Button) findViewByIdSafe(R.id.data_usage_func_button);
        funcButton.setEnabled(true);

        final Typeface mplus2BoldAscii =
            Typeface.createFromAsset(ctx.getAssets(),"graph_tool/mplus-2c-bold_ascii.ttf");
        final TextView basicPack = (TextView) findViewByIdSafe(R.id.basic_data_pack);
        basicPack.setTypeface(mplus2BoldAscii);
        final TextView basicPackUnit = (TextView) findViewByIdSafe(R.id.data_remain_unit);
        basicPackUnit.setTypeface(mplus2BoldAscii);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String speedLimitJson = preferences.getString("speed_limit_api_result", null);
        DataUsageResponse info = null;

        if (speedLimitJson != null) {
            try {
                info = new DataUsageResponse(speedLimitJson);
            } catch (JSONException ignore) {}
        }

        // Long.MIN_VALUE stands for "never updated": MIN_VALUE plus 60 days is still far below the
        // current time, so that case counts as stale.
        long updatedTime = preferences.getLong("speed_limit_api_updated_time", Long.MIN_VALUE);
        boolean permissionNotGranted = !hasPhonePermission();
        // The menu is enabled up front; the failure path and the later branches disable it again
        // where needed.
        activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.ENABLE_DATA_CHARGE_SETTING_MENU"));

        // Data counts as stale once now is at least updatedTime + 5,184,000,000 ms, that is 60
        // days of 86,400,000 ms each.
        if (!success || permissionNotGranted || info == null ||
            updatedTime + DateUtils.DAY_IN_MILLIS * 60 <= System.currentTimeMillis()) {

            // ****************************************
            // 「現在のデータ通信量の状態」の表示に失敗
            // ****************************************

            resetPending = true;
            disableChargeMenu();

            // count() is sent with no arguments for the empty state; like every script it is
            // parked if the page has not finished loading.
            runOrDefer(dataRemain, "count()");
            basicPack.setText(getString(R.string.data_usage_remain_format, emptyValue2));

            graphBox.setVisibility(View.INVISIBLE);
            updateStatus.setText("-");
            closingDate.setVisibility(View.GONE);

            message.setVisibility(View.VISIBLE);

            // Without the phone permission the button opens this app's system detail settings
            // page, where the permission can be granted.
            if (permissionNotGranted) {
                // 権限が付与されていない
                message.setText(R.string.error_permission_not_granted);
                funcButton.setText(R.string.func_button_settings);
                funcButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + ctx.getPackageName())
                        );

                        startActivity(intent);
                    }
                });
            } else {
                // Here success being true means the broadcast succeeded but the cached response
                // was missing, unparseable or stale.
                if (success) {
                    // レスポンスデータが取得できない
                    message.setText(R.string.data_usage_status_error_other);
                } else {
                    // ネットワークエラー
                    message.setText(R.string.data_usage_status_error_connection);
                }

                funcButton.setText(R.string.data_usage_func_button);
                funcButton.setEnabled(false);
            }

            // Clearing the cache together with resetPending makes the next good update animate
            // from zero.
            lastInfo = null;
            return;
        }

        // ****************************************
        // 「現在のデータ通信量の状態」の表示に成功
        // ****************************************

        if ("0".equals(info.getResultCode())) {
            // Remaining is derived, not read from the response: a total of 7.00 with 2.50 used
            // gives 4.50.
            float total = info.getMaxData();
            float used = info.getUseData();
            float remain = total - used;

            // 残量グラフ
            float rotate;
            int lastUsedRate;
            int lastRemainRate;

            // The animation start is picked in this order: the cached previous response, then zero
            // after a failure, and otherwise the current values, so on the very first draw the
            // counter and the chart start at their end points and do not move. Example: a cached
            // remainder of 5.00 with 30% used and a new remainder of 4.50 counts down from 5.00 to
            // 4.50 while the chart moves from 30/70.
            if (lastInfo != null) {
                // キャッシュがあればそれを使う
                rotate = lastInfo.getMaxData() - lastInfo.getUseData();
                lastUsedRate = lastInfo.getUsePercent();
                lastRemainRate = 100 - lastUsedRate;
            } else if (resetPending) {
                rotate = 0;
                lastUsedRate = 0;
                lastRemainRate = 0;
                resetPending = false;
            } else {
                // キャッシュがないので始点は今のデータ残量グラフの終点とする
                rotate = info.getMaxData() - info.getUseData();
                lastUsedRate = info.getUsePercent();
                lastRemainRate = 100 - lastUsedRate;
            }

            // With rotate 5.0 and remain 4.5 this produces
            // count({"start":5.00,"end":4.500000},{"fps":60}); the start uses two decimals, while
            // %02f prints six decimals with a minimum width of 2. Locale.US keeps the decimal
            // point a dot in every locale.
            String script = String.format(
                Locale.US,
                "count({" +
                    "\"start\":%.02f," +
                    "\"end\":%02f" +
                "},{" +
                    "\"fps\":%d" +
                "})",
                rotate,
                remain,
                60
            );

            runOrDefer(dataRemain, script);
            graphBox.setVisibility(View.VISIBLE);

            // データ残量の総量
            String totalText = String.format(Locale.US, "%.02f", total);
            // The total is shown with two decimals, e.g. 7 becomes "7.00", inside the format
            // string resource.
            basicPack.setText(getString(R.string.data_usage_remain_format, totalText));

            // 円グラフ
            int usedRate = info.getUsePercent();
            int remainRate = 100 - usedRate;

            // Stops the chart from hiding a small real use or a small remainder: 0.02 used of
            // 7.00, reported as 0%, becomes 1 and 99; 6.99 used of 7.00, reported as 100%, becomes
            // 99 and 1.
            if (usedRate == 0 && used > 0) {
                // 円グラフとしては使った事にする
                usedRate = 1;
                // remainRate was 100 here, so the slices become 1 and 99 and still add up to 100.
                remainRate -= 1;
            } else if (usedRate == 100 && total > used) {
                // 円グラフとしては使い切った事にする
                usedRate = 99;
                remainRate = 1;
            }

            // setSegments receives the previous used and remaining rates followed by the new ones,
            // each pair with a third value of 0; the PieChartAnimation runs over 2.5 s.
            graph.setStrokeWidthRate(20f);
            graph.setSegments(lastUsedRate, lastRemainRate, 0f, usedRate, remainRate, 0f);
            PieChartAnimation animation = new PieChartAnimation(graph);
            animation.setDuration(2500L);
            graph.startAnimation(animation);

            // 集計期間（毎月の締め日）
            if (info.getModelDate() != null) {
                closingDate.setVisibility(View.VISIBLE);

                // fy and ty hold month numbers (1 to 12) and fm and tm hold day numbers, all taken
                // from the model date. A day of 10 or 20 makes the period start on the 11th or
                // 21st of the previous month; any other day gives a period from the 1st of that
                // same month. Example: 20 March yields fy 2, fm 21, ty 3, tm 20; 10 January steps
                // back to December, giving fy 12.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(info.getModelDate());

                int fy = calendar.get(Calendar.MONTH) + 1;
                int fm = 1;
                int ty = fy;
                int tm = calendar.get(Calendar.DATE);

                switch (tm) {
                    case 10:
                        calendar.add(Calendar.MONTH, -1);
                        fy = calendar.get(Calendar.MONTH) + 1;
                        fm = 11;
                        break;
                    case 20:
                        calendar.add(Calendar.MONTH, -1);
                        fy = calendar.get(Calendar.MONTH) + 1;
                        fm = 21;
                        break;
                    default:
                        fm = 1;
                        break;
                }

                // The four values are passed in the order start month, start day, end month, end
                // day.
                closingDate.setText(getString(R.string.data_usage_closing_date, fy, fm, ty, tm));
            } else {
                closingDate.setVisibility(View.GONE);
            }

            String userName = info.getUserName();

            // A userName of "1" selects the unlimited-campaign layout: message and status area
            // hidden, and the button disabled with no listener but kept at full opacity.
            if ("1".equals(userName)) {
                // データ使い放題キャンペーン
                AppLogger.debug("DEBUG", "Unlimited Campaign userName: " + userName);

                message.setVisibility(View.INVISIBLE);
                findViewByIdSafe(R.id.status_layout).setVisibility(View.INVISIBLE);
                funcButton.setText(R.string.data_usage_unlimited_campaign);
                funcButton.setEnabled(false);
                funcButton.setAlpha(1);
                funcButton.setOnClickListener(null);
            } else {
                // 更新状態
                message.setText("\n");

                // Status codes map to button actions as follows: 0 and 2 open
                // DataUsageSettingActivity, 1 offers cancelling the reservation, 3 to 5 open the
                // auto-charge settings URL, 6 and 7 request a refresh, and any other code shows
                // "-" and clears the listener. Only the cases that show the message also set its
                // color.
                switch (info.getStatus()) {
                    case 0: // 正常に使えている状態
                        updateStatus.setText(R.string.data_usage_state_0_title);
                        message.setVisibility(View.INVISIBLE);
                        funcButton.setText(R.string.data_usage_func_add_data);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activityRef.get(), DataUsageSettingActivity.class);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 1: // 速度制限解除予約中
                        updateStatus.setText(R.string.data_usage_state_1_title);
                        message.setVisibility(View.VISIBLE);
                        message.setText(R.string.data_usage_reserved);
                        message.setTextColor(ContextCompat.getColor(ctx, R.color.data_usage_info));
                        funcButton.setText(R.string.data_usage_func_cancel_reservation);
                        // Captured while the listener is being set up; the confirmation dialog is
                        // built on this activity.
                        final Activity activity = activityRef.get();

                        funcButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Re-parses the JSON captured when the listener was set, not the
                                // current preferences; without a parse or a threshold the tap does
                                // nothing.
                                DataUsageResponse info = null;

                                try {
                                    info = new DataUsageResponse(speedLimitJson);
                                } catch (JSONException ignore) {}

                                String threshold = info != null ? info.getOrderThreshold() : null;

                                if (threshold != null) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                                    dialog.setTitle(R.string.data_usage_cancel_reservation_title);
                                    dialog.setMessage(getString(R.string.data_usage_cancel_confirmation, threshold));
                                    dialog.setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming sends the cancellation request;
                                                // cancelReservation reads the preferences again and
                                                // returns without sending if a request is already
                                                // running.
                                                cancelReservation();
                                            }
                                        }
                                    );
                                    dialog.setNegativeButton(R.string.cancel, null);
                                    dialog.show();
                                }
                            }
                        });
                        break;
                    case 2: // 速度制限中
                        updateStatus.setText(R.string.data_usage_state_2_title);
                        message.setVisibility(View.VISIBLE);
                        message.setText(R.string.data_usage_limited_speed);
                        message.setTextColor(ContextCompat.getColor(ctx, R.color.data_usage_warn));
                        funcButton.setText(R.string.data_usage_func_add_data);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activityRef.get(), DataUsageSettingActivity.class);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 3: // 自動申込アリ（中断なし）
                        updateStatus.setText(R.string.data_usage_state_3_title);
                        message.setVisibility(View.INVISIBLE);
                        funcButton.setText(R.string.data_usage_func_suspend_auto_charge);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openUrl(ctx, UrlConfig.getAutoChargeSettingUrl(ctx), false);
                            }
                        });
                        break;
                    case 4: // 自動申込アリ（中断）
                        updateStatus.setText(R.string.data_usage_state_4_title);
                        message.setVisibility(View.VISIBLE);
                        message.setText(R.string.data_usage_auto_charge_suspended_and_res_status_suspended);
                        message.setTextColor(ContextCompat.getColor(ctx, R.color.data_usage_info));
                        funcButton.setText(R.string.data_usage_func_resume_auto_charge);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openUrl(ctx, UrlConfig.getAutoChargeSettingUrl(ctx), false);
                            }
                        });
                        break;
                    case 5: // 自動申込アリ（中断）
                        updateStatus.setText(R.string.data_usage_state_5_title);
                        message.setVisibility(View.VISIBLE);
                        message.setText(R.string.data_usage_auto_charge_suspended);
                        message.setTextColor(ContextCompat.getColor(ctx, R.color.data_usage_warn));
                        funcButton.setText(R.string.data_usage_func_resume_auto_charge);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openUrl(ctx, UrlConfig.getAutoChargeSettingUrl(ctx), false);
                            }
                        });
                        break;
                    case 6: // 申込実施中
                        updateStatus.setText(R.string.data_usage_state_6_title);
                        message.setVisibility(View.VISIBLE);
                        message.setText(R.string.data_usage_applying);
                        message.setTextColor(ContextCompat.getColor(ctx, R.color.data_usage_info));
                        funcButton.setText(R.string.data_usage_func_refresh);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestRefresh(true);
                            }
                        });
                        break;
                    case 7: // 申込実施中
                        updateStatus.setText(R.string.data_usage_state_7_title);
                        message.setVisibility(View.VISIBLE);
                        message.setText(R.string.data_usage_applying);
                        message.setTextColor(ContextCompat.getColor(ctx, R.color.data_usage_info));
                        funcButton.setText(R.string.data_usage_func_refresh);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestRefresh(true);
                            }
                        });
                        break;
                    default:
                        updateStatus.setText("-");
                        message.setVisibility(View.INVISIBLE);
                        funcButton.setText(R.string.data_usage_func_button);
                        funcButton.setOnClickListener(null);
                        break;
                }


                // スレーブ契約
                if (info.isModelType2()) {
                    // Overrides whatever the status switch set: the menu is disabled, a notice is
                    // shown, and the button is disabled with no listener.
                    disableChargeMenu();
                    message.setVisibility(View.VISIBLE);
                    message.setText(R.string.data_usage_status_slave_contract);
                    message.setTextColor(ContextCompat.getColor(ctx, R.color.data_usage_status_notice));
                    funcButton.setText(R.string.data_usage_func_button);
                    funcButton.setOnClickListener(null);
                    funcButton.setEnabled(false);
                } else {
                    // For other contracts the charge-setting menu is offered only when the
                    // response carries a charge setting.
                    if (info.getChargeSetting() == null) {
                        disableChargeMenu();
                    } else {
                        enableChargeMenu();
                    }
                }

                int statusCode = info.getStatus();

                // && binds tighter than ||, so status 1 pulses only while the speed_limit_updated
                // flag is set, whereas statuses 2, 6 and 7 pulse on every update. Whenever it
                // pulses, the flag is removed, so status 1 pulses once per setting of the flag.
                if (!(preferences.getBoolean("speed_limit_updated", false) && statusCode == 1
                    || statusCode == 2
                    || statusCode == 6
                    || statusCode == 7)) {

                    // アニメーション表示しない状態
                } else {
                    // 結果をアニメーション表示
                    pulseText(message);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("speed_limit_updated");
                    editor.apply();
                }
            }
        } else {
            // 結果コードが正常以外
            runOrDefer(dataRemain, "count()");
            // Same empty display as the failure path, except that resetPending stays unchanged and
            // lastInfo is replaced at the end by this response, so the next success animates from
            // this response's values.
            disableChargeMenu();
            basicPack.setText(getString(R.string.data_usage_remain_format, emptyValue2));
            graphBox.setVisibility(View.INVISIBLE);
            updateStatus.setText("-");
            closingDate.setVisibility(View.GONE);
            message.setTextColor(ContextCompat.getColor(ctx, R.color.textBase));

            // A status code is turned into a string resource name and looked up at runtime: code 5
            // looks for data_usage_status_error_5, and when no such resource exists (id 0) the
            // generic text is shown followed by " (5)". Either way the button offers a refresh.
            String errorCode = info.getStatusCode();
            String text;

            if (errorCode != null) {
                StringBuilder msg = new StringBuilder();
                String resName = "data_usage_status_error_" + errorCode;
                int id = getResources().getIdentifier(resName, "string", activityRef.get().getPackageName());

                if (id != 0) {
                    msg.append(getString(id));
                } else {
                    msg.append(getString(R.string.data_usage_status_error_other));
                    msg.append(String.format(" (%s)", errorCode));
                }

                // エラーコードが含まれている場合は再リクエストを許可する
                funcButton.setText(R.string.data_usage_func_refresh);
                funcButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestRefresh(true);
                    }
                });
                text = msg.toString();
            } else {
                // The error code decides whether a refresh is offered. A null code is mapped to ""
                // because a switch on a null String throws NullPointerException.
                errorCode = info.getErrorCode();

                switch (errorCode != null ? errorCode : "") {
                    case "8101":
                    case "8202":
                    case "8207":
                        // 再リクエストを許可する
                        funcButton.setText(R.string.data_usage_func_refresh);
                        funcButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestRefresh(true);
                            }
                        });
                        break;
                    // These two codes fall through to default and get the same disabled button as
                    // any unlisted code.
                    case "3102":
                    case "3103":
                    default:
                        funcButton.setText(R.string.data_usage_func_button);
                        funcButton.setOnClickListener(null);
                        funcButton.setEnabled(false);
                        break;
                }

                DataUsageBaseActivity activity = (DataUsageBaseActivity) activityRef.get();
                // The message comes from the activity for any code, including null.
                text = activity.getErrorMessage(errorCode);
            }

            message.setVisibility(View.VISIBLE);
            message.setText(text);
        }

        // 次回のキャッシュとしてJSONレスポンスを保存する
        try {
            // Reached on every path except the failure path. speedLimitJson is non-null here
            // because info was parsed from it; a parse error would leave the previous cache in
            // place.
            lastInfo = new DataUsageResponse(speedLimitJson);
        } catch (JSONException ignore) {}
    }

    /**
     * Redraws from the stored data as if the last update had succeeded; it sends no request
     * itself.
     */
    protected void reload() {
        updateDataUsage(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused, so all of the setup below runs only the first
        // time onCreateView is called.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_data_usage, container, false);

            final Toolbar toolbar = (Toolbar) findViewByIdSafe(R.id.toolBar);
            toolbar.setTitle(R.string.data_usage_title);

            // 通信量の多いアプリボタン
            final Activity activity = activityRef.get();
            // The dialog is shown before its content is filled: LoadAppsTask fills the container
            // in the background and replaces its spinner when it finishes.
            findViewByIdSafe(R.id.gluttony_app).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout container = new LinearLayout(activity);
                    container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    ));
                    View.inflate(activity, R.layout.dialog_data_remain, container);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setView(container);
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show();

                    (new LoadAppsTask(activity, container)).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                    );
                }
            });

            // 見方ボタン
            findViewByIdSafe(R.id.about_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout container = new LinearLayout(activity);
                    container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    ));
                    View.inflate(activity, R.layout.dialog_data_about_status, container);
                    // Each match of the link word in the body text gets a ClickableSpan opening
                    // the URL at the same index, plus blue text. The loop stops after two matches,
                    // one for each URL, so extra matches stay plain text; with fewer matches the
                    // later URLs are simply not linked.
                    TextView textView = (TextView) container.findViewById(R.id.about_data_charge);
                    String text = getString(R.string.data_usage_about_data_charge_body);
                    int index = 0;
                    String[] urlArray = new String[]{
                        "http://billing.example/dm/mob/dm_comfirm.jsp?cmcd=4100044729",
                        "https://account.example/msb/d/webLink/doSend/MWBAA0015"
                    };
                    final SpannableString ss = new SpannableString(text);
                    Pattern pattern = Pattern.compile("こちら");
                    Matcher matcher = pattern.matcher(text);

                    while (matcher.find()) {
                        final String url = urlArray[index];

                        ClickableSpan clickSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                try {
                                    // An exception while opening the URL is printed and swallowed,
                                    // so a failing link does not close the dialog.
                                    AppUtils.openUrl(activity, url, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
                        int start = matcher.start();
                        int end = matcher.end();
                        ss.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (++index >= urlArray.length) {
                            break;
                        }
                    }

                    textView.setText(ss);
                    // Without LinkMovementMethod, taps would not reach the ClickableSpans'
                    // onClick.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setView(container);
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show();
                }
            });

            // A pull-to-refresh broadcasts the request directly, without a progress dialog;
            // usageReceiver stops the spinner when the result arrives.
            this.swipeRefresh = (SwipeRefreshLayout) findViewByIdSafe(R.id.swipe_refresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.REQUEST_DATA_USAGE_UPDATE"));
                    AppUtils.sendGaEvent(activityRef.get().getApplication(), "手動更新", "データ通信量画面の更新");
                }
            });

            // Layout mode 1 keeps pull-to-refresh and shows the indicator spacer. Any other mode
            // disables pull-to-refresh, hides the action bar, starts the graph box and both
            // buttons fully transparent, and reports them to listener, with false for the graph
            // box and true for the two buttons.
            if (LayoutModePreference.getLayoutMode(activityRef.get()) == 1) {
                findViewByIdSafe(R.id.indicator_spacer).setVisibility(View.VISIBLE);
            } else {
                swipeRefresh.setEnabled(false);

                findViewByIdSafe(R.id.action_bar).setVisibility(View.GONE);

                // グラフとボタンは透明にしておき、リスナー側で表示する
                final View graphBox = findViewByIdSafe(R.id.graph_box);
                graphBox.setAlpha(0f);
                final View gluttonyView = findViewByIdSafe(R.id.gluttony_app);
                gluttonyView.setAlpha(0f);
                gluttonyView.setVisibility(View.INVISIBLE);
                final View aboutView = findViewByIdSafe(R.id.about_status);
                aboutView.setAlpha(0f);
                aboutView.setVisibility(View.INVISIBLE);

                if (listener != null) {
                    listener.onPageChanged(R.id.graph_box, false);
                    listener.onPageChanged(R.id.gluttony_app, true);
                    listener.onPageChanged(R.id.about_status, true);
                }

                // Clicks on the base panel are forwarded to listener together with this fragment's
                // root view.
                findViewByIdSafe(R.id.base_panel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onHeaderClicked(view);
                        }
                    }
                });
            }

            // The chrome client receives this fragment so that load progress can set webReady and
            // run a parked script. Text zoom is fixed at 100% so the system font size does not
            // scale the counter, and then the local count.html asset is loaded.
            final WebView dataRemain = (WebView) findViewByIdSafe(R.id.data_usage_remain);
            resetWebView(dataRemain);
            dataRemain.setWebChromeClient(new ProgressChromeClient(this));

            WebSettings webSettings = dataRemain.getSettings();
            webSettings.setTextZoom(100);

            dataRemain.loadUrl("file:///android_asset/graph_tool/count.html");
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay matched.
        super.onPause();
        getActivity().unregisterReceiver(usageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from stored data first, then starts listening for fresh results.
        reload();

        Context ctx = activityRef.get();
        ctx.registerReceiver(
            usageReceiver,
            new IntentFilter("jp.norvemex.mb.dtm.DATA_USAGE_UPDATED")
        );

        // The spinner stays on while the activity's update task is still running, so usageReceiver
        // can stop it when the result arrives.
        if (!((DataUsageBaseActivity) ctx).isDataUsageTaskRunning()) {
            swipeRefresh.setRefreshing(false);
        }

        // In layout mode 1 the toolbar shows a menu icon whose tap broadcasts the open-drawer
        // intent.
        if (LayoutModePreference.getLayoutMode(ctx) == 1) {
            findViewByIdSafe(R.id.action_bar_spacer).setVisibility(View.GONE);
            Toolbar toolbar = (Toolbar) findViewByIdSafe(R.id.toolBar);
            toolbar.setNavigationIcon(R.drawable.ic_menu_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.MainActivity.INTENT_OPEN_DRAWER"));
                }
            });
        }
    }

    /**
     * Stops the spinner and dismisses any showing progress dialog without clearing the field. The
     * success flag defaults to true when the extra is absent, and the screen is redrawn with it.
     */
    BroadcastReceiver usageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            swipeRefresh.setRefreshing(false);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            boolean success = intent.getBooleanExtra(
                "jp.norvemex.mb.dtm.EXTRA_DATA_USAGE_RESULT", true);

            updateDataUsage(success);
        }
    };
}
