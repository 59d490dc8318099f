/*
 * Binds the core service while the screen is resumed, listens for app-wide request broadcasts, and
 * runs background fetches of data usage, billing and point information, answering each request
 * with a matching *_UPDATED broadcast that carries a success flag. Each fetch follows the same
 * path: check connectivity, require a stored refresh token or open Start002Activity, make sure the
 * access token is valid while holding refreshLock, then start at most one task of that kind on the
 * thread pool. Results are written to SharedPreferences for other screens to read, not returned to
 * the caller. It also wires the navigation drawer whenever a layout holds one, shows login, SSO
 * and update dialogs guarded by alertLock and the resumed flag, and reacts to the app moving to
 * foreground or background.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.mb.util.HttpPostTask;
import jp.norvemex.mb.util.MessageDialogTask;
import jp.norvemex.mb.util.RequestCallback;
import jp.norvemex.mb.util.StringPair;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses extend the empty hooks onCoreRefreshed, onServiceReady and onServiceLost and may
 * override getUrlOrDefault. The drawer menu is wired only when their layout, set through the
 * setContentView override below, contains R.id.drawer.
 */
public abstract class DataUsageBaseActivity extends AppCompatActivity {
    /**
     * Fetches the current charge setting when the drawer's charge-setting item is tapped, holding
     * a non-cancelable progress dialog meanwhile. It then either opens DataChargeSettingActivity
     * with the current mode and limit, or shows an error dialog. The fields are written on the
     * background thread in doInBackground and read in onPostExecute, which runs only after that
     * method has returned.
     */
    private class ChargeSettingTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only when the response's statusCode is something other than "0000"; it stays null on
         * auth, network or parse failure, and getErrorMessage turns null into the default message
         * with no code suffix.
         */
        String errorCode;
        /**
         * The prdId value, kept only when it is "01", or "02" with a limit present; it is passed
         * on as the current_mode extra.
         */
        String chargeMode;
        /**
         * The attributeValue whose most recent attributeKey was "02"; passed on as the
         * current_limit extra and required when the mode is "02".
         */
        String chargeLimit;
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request body is built around this value and posted by openAuthorizedStream,
            // which refreshes an invalid token synchronously and returns the whole response
            // buffered in memory, or null on an auth or I/O failure.
            final String pccCde = "PCC000103";

            // 課金設定を取得する
            InputStream inputStream = DataUsageBaseActivity.this.openAuthorizedStream(
                    DataUsageBaseActivity.this.getUrlOrDefault("debug_data_charge_get_setting_url", DataUsageBaseActivity.this.getString(R.string.sbif_api_data_charge_current_setting)),
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<GetUseDataConfiguration>" +
                            "<customerInfoRequest>" +
                            "<pccCde>" + pccCde + "</pccCde>" +
                            "</customerInfoRequest>" +
                            "</GetUseDataConfiguration>");

            // A null stream covers both a failed token refresh and a network error; errorCode is
            // still null here, so the error dialog shows the default message.
            if (inputStream == null) {
                return false;
            }
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(inputStream, null);
                int eventType = parser.getEventType();
                String prdId = null;
                String attributeKey = null;
                String attributeVal = null;
                String statusCode = null;
                // Only START_TAG events are inspected. nextText consumes the tag's text and leaves
                // the parser on its end tag, so the loop carries on with the next event. When a
                // tag repeats, the last value read wins.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            switch (parser.getName()) {
                                case "statusCode":
                                    statusCode = parser.nextText();
                                    AppLogger.debug("statusCode: " + statusCode);
                                    break;

                                case "prdId":
                                    prdId = parser.nextText();
                                    AppLogger.debug("prdId: " + prdId);
                                    break;

                                // attributeKey has to come before its attributeValue, because each
                                // value is judged against the most recent key. For example, key
                                // "01" with value "x" followed by key "02" with value "500" gives
                                // chargeLimit "500" and ignores "x".
                                case "attributeKey":
                                    attributeKey = parser.nextText();
                                    AppLogger.debug("attributeKey: " + attributeKey);
                                    break;

                                case "attributeValue":
                                    attributeVal = parser.nextText();
                                    AppLogger.debug("attributeVal: " + attributeVal);
                                    if ("02".equals(attributeKey)) {
                                        chargeLimit = attributeVal;
                                    }
                                    break;

                                case "resultStatus":
                                    AppLogger.debug("resultStatus: " + parser.nextText());
                                    break;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // Success needs status "0000" and a recognised mode: "01" alone, or "02" only with
                // a limit. Status "0000" with any other prdId, or with "02" and no limit, falls
                // through to false with errorCode null, so the user sees the default message.
                if ("0000".equals(statusCode)) {
                    if ("01".equals(prdId) || ("02".equals(prdId) && chargeLimit != null)) {
                        chargeMode = prdId;
                        return true;
                    }
                } else {
                    errorCode = statusCode;
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {}

            return false;
        }

        @Override
        protected void onPreExecute() {
            // A dialog left over from an earlier run is dismissed first. The new one can't be
            // cancelled, so the screen stays blocked until onPostExecute dismisses it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(DataUsageBaseActivity.this);
            progressDialog.setMessage(DataUsageBaseActivity.this.getString(R.string.data_charge_refreshing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before the branch, so both success and failure release the
            // screen.
            progressDialog.dismiss();
            progressDialog = null;
            if (result) {
                Intent intent = new Intent(DataUsageBaseActivity.this, DataChargeSettingActivity.class);
                intent.putExtra("current_mode", this.chargeMode);
                intent.putExtra("current_limit", this.chargeLimit);
                // Request code 1001 is matched in onActivityResult, which refreshes data usage
                // with a progress dialog when the setting screen returns RESULT_OK.
                DataUsageBaseActivity.this.startActivityForResult(intent, 1001);
            } else {
                new AlertDialog.Builder(DataUsageBaseActivity.this)
                        .setTitle(R.string.ci_error_message_title_notice)
                        .setMessage(DataUsageBaseActivity.this.getErrorMessage(this.errorCode))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Posts a billing request using the bearer token passed as the first argument, parses the DOM
     * response into a BillSummary, and stores it together with the status, number and a timestamp
     * in preferences. It returns true whenever a response was fully parsed, even when the status
     * is not "0000"; onPostExecute broadcasts that result.
     */
    class BillingInfoTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            Context context = DataUsageBaseActivity.this.getApplicationContext();
            // When offline, it returns false at once, which becomes a failed CHARGE_INFO_UPDATED
            // broadcast.
            if (!AppUtils.isDataConnected(context)) {
                return false;
            }

            InputStream inputStream = null;
            try {
                String token = strings[0];
                // The body depends on the feature flags. With featureTwo it asks for the summary
                // only. Otherwise featureOne asks for the after-price section (before 0, after 1),
                // and the default asks for the before-price section (before 1, after 0). Every
                // variant asks for the summary.
                HttpURLConnection urlConnection = AppUtils.openBearerPostConnection(context,
                        AppUtils.getSummaryApiUrl(context), token,
                        FeatureFlags.featureTwo
                                ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetBillingInfo><summaryInfoRequestFlg>1</summaryInfoRequestFlg></GetBillingInfo>"
                                : FeatureFlags.featureOne
                                        ? String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetBillingInfo><beforePriceInfoRequestFlg>%d</beforePriceInfoRequestFlg><afterPriceInfoRequestFlg>%d</afterPriceInfoRequestFlg><summaryInfoRequestFlg>1</summaryInfoRequestFlg></GetBillingInfo>", 0, 1)
                                        : String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetBillingInfo><beforePriceInfoRequestFlg>%d</beforePriceInfoRequestFlg><afterPriceInfoRequestFlg>%d</afterPriceInfoRequestFlg><summaryInfoRequestFlg>1</summaryInfoRequestFlg></GetBillingInfo>", 1, 0));
                inputStream = urlConnection.getInputStream();
                // The status code and any WWW-Authenticate header are only logged; they don't
                // change what the task returns.
                if (urlConnection != null) {
                    try {
                        AppLogger.debug("http status code: " + urlConnection.getResponseCode());
                        Map<String, List<String>> headers = urlConnection.getHeaderFields();
                        if (headers != null && headers.containsKey("WWW-Authenticate")) {
                            AppLogger.error("[712]WWW-Authenticate: " + headers.get("WWW-Authenticate"));
                        }
                    } catch (IOException e) {}
                }
                // The DOM lets each section be found by tag name anywhere in the tree with
                // getElementsByTagName, instead of tracking position as the pull parsers do.
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                Element root = doc.getDocumentElement();
                // statusCode and resultStatus must be present: if either is missing, item(0)
                // returns null, and the resulting exception sends the task to the catch that
                // returns false.
                String statusCode = root.getElementsByTagName("statusCode").item(0).getTextContent();
                AppLogger.debug("resultStatus: " + root.getElementsByTagName("resultStatus").item(0).getTextContent());
                AppLogger.debug("statusCode: " + statusCode);

                // msisdn is optional and stays null when absent. It is still written below, and
                // putString with null removes the stored key.
                String msisdn = null;
                NodeList msisdnNodes = root.getElementsByTagName("msisdn");
                if (msisdnNodes.getLength() > 0) {
                    msisdn = msisdnNodes.item(0).getTextContent();
                }
                BillSummary info = new BillSummary();
                info.setMsisdn(msisdn);

                // Only the first beforePriceInfoData element is read. Its beforePriceInfo children
                // become unclosed line summaries and its detailInfo children become unclosed
                // detail items. Any other child, including whitespace text nodes, matches no case
                // and is skipped.
                NodeList beforeInfo = root.getElementsByTagName("beforePriceInfoData");
                if (beforeInfo.getLength() > 0) {
                    NodeList childNodes = beforeInfo.item(0).getChildNodes();
                    for (int i = 0; i < childNodes.getLength(); i++) {
                        Node node = childNodes.item(i);
                        switch (node.getNodeName()) {
                            case "beforePriceInfo": {
                                NodeList beforePriceInfoChildNodes = node.getChildNodes();
                                // Fields missing from the element keep the record's defaults. A
                                // demandTotal that isn't an integer throws NumberFormatException,
                                // and the whole task then returns false.
                                BillingRecord detail = new BillingRecord();
                                for (int j = 0; j < beforePriceInfoChildNodes.getLength(); j++) {
                                    Node summaryNode = beforePriceInfoChildNodes.item(j);
                                    switch (summaryNode.getNodeName()) {
                                        case "billYm":
                                            detail.setBillingMonth(summaryNode.getTextContent());
                                            break;
                                        case "billPeriodFrom":
                                            detail.setPeriodFrom(summaryNode.getTextContent());
                                            break;
                                        case "billPeriodTo":
                                            detail.setPeriodTo(summaryNode.getTextContent());
                                            break;
                                        case "demandTotal":
                                            detail.setAmount(Integer.parseInt(summaryNode.getTextContent()));
                                            break;
                                    }
                                }
                                info.addUnclosedLineSummary(detail);
                                break;
                            }
                            case "detailInfo": {
                                BillItem billItem = new BillItem();
                                NodeList detailInfoChildNodes = node.getChildNodes();
                                for (int j = 0; j < detailInfoChildNodes.getLength(); j++) {
                                    Node detailInfoNode = detailInfoChildNodes.item(j);
                                    switch (detailInfoNode.getNodeName()) {
                                        case "billYm":
                                            billItem.setBillingMonth(detailInfoNode.getTextContent());
                                            break;
                                        case "priceItemId":
                                            billItem.setItemId(detailInfoNode.getTextContent());
                                            break;
                                        case "uchiwake":
                                            billItem.setName(detailInfoNode.getTextContent());
                                            break;
                                        case "price":
                                            billItem.setAmount(Integer.parseInt(detailInfoNode.getTextContent()));
                                            break;
                                        case "groupingId":
                                            billItem.setGroupId(detailInfoNode.getTextContent());
                                            break;
                                        case "groupingName":
                                            billItem.setGroupName(detailInfoNode.getTextContent());
                                            break;
                                    }
                                }
                                info.addUnclosedDetail(billItem);
                                break;
                            }
                        }
                    }
                }

                // Only the first afterPriceInfoData is read. The billYm found in keyInfo is
                // stamped on each billItem after it, so keyInfo must come before the items; items
                // read before any keyInfo get a null month.
                NodeList afterInfo = root.getElementsByTagName("afterPriceInfoData");
                if (afterInfo.getLength() > 0) {
                    String billYm = null;
                    NodeList childNodes = afterInfo.item(0).getChildNodes();
                    for (int i = 0; i < childNodes.getLength(); i++) {
                        Node node = childNodes.item(i);
                        switch (node.getNodeName()) {
                            case "keyInfo": {
                                NodeList nodes = node.getChildNodes();
                                for (int j = 0; j < nodes.getLength(); j++) {
                                    Node keyInfoChildNode = nodes.item(j);
                                    // Stops at the first billYm inside keyInfo; later ones in the
                                    // same keyInfo are ignored.
                                    if (keyInfoChildNode.getNodeName().equals("billYm")) {
                                        billYm = keyInfoChildNode.getTextContent();
                                        break;
                                    }
                                }
                                break;
                            }
                            case "billItem": {
                                BillItem billItem = new BillItem();
                                billItem.setBillingMonth(billYm);
                                NodeList billItemChildNodes = node.getChildNodes();
                                for (int j = 0; j < billItemChildNodes.getLength(); j++) {
                                    Node billItemNode = billItemChildNodes.item(j);
                                    switch (billItemNode.getNodeName()) {
                                        case "seqNm":
                                            billItem.setOrder(Integer.parseInt(billItemNode.getTextContent()));
                                            break;
                                        case "pricePlanId":
                                            billItem.setItemId(billItemNode.getTextContent());
                                            break;
                                        case "priceNm":
                                            billItem.setName(billItemNode.getTextContent());
                                            break;
                                        case "itemAmt":
                                            billItem.setAmount(Integer.parseInt(billItemNode.getTextContent()));
                                            break;
                                        case "groupingId":
                                            billItem.setGroupId(billItemNode.getTextContent());
                                            break;
                                        case "groupingName":
                                            billItem.setGroupName(billItemNode.getTextContent());
                                            break;
                                    }
                                }
                                info.addClosedDetail(billItem);
                                break;
                            }
                        }
                    }
                }

                // A summary entry is kept only when both period bounds were found. beforePriceInfo
                // entries go to the unclosed account list and afterPriceInfo entries to the closed
                // one. For example, an afterPriceInfo with billYm and demandTotal but no
                // billPeriodTo is dropped.
                NodeList summaryInfo = root.getElementsByTagName("summaryInfoData");
                if (summaryInfo.getLength() > 0) {
                    NodeList childNodes = summaryInfo.item(0).getChildNodes();
                    for (int i = 0; i < childNodes.getLength(); i++) {
                        Node node = childNodes.item(i);
                        switch (node.getNodeName()) {
                            case "beforePriceInfo":
                            case "afterPriceInfo": {
                                BillingRecord summary = new BillingRecord();
                                NodeList summaryChildNodes = node.getChildNodes();
                                for (int j = 0; j < summaryChildNodes.getLength(); j++) {
                                    Node summaryNode = summaryChildNodes.item(j);
                                    switch (summaryNode.getNodeName()) {
                                        case "billYm":
                                            summary.setBillingMonth(summaryNode.getTextContent());
                                            break;
                                        case "billPeriodFrom":
                                            summary.setPeriodFrom(summaryNode.getTextContent());
                                            break;
                                        case "billPeriodTo":
                                            summary.setPeriodTo(summaryNode.getTextContent());
                                            break;
                                        case "demandTotal":
                                            summary.setAmount(Integer.parseInt(summaryNode.getTextContent()));
                                            break;
                                    }
                                }
                                if (summary.getPeriodFrom() != null && summary.getPeriodTo() != null) {
                                    if (node.getNodeName().equals("beforePriceInfo")) {
                                        info.addUnclosedAccountSummary(summary);
                                    } else {
                                        info.addClosedAccountSummary(summary);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                AppLogger.debug("info: " + info.toString());

                // Timestamp, status and result flag are written for every parsed response. The
                // BillSummary is saved only for "0000"; for other statuses the previously saved
                // billing info stays as it was and sbif_summary_result is set to false.
                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefEditor.putLong("sbif_billing_updated", System.currentTimeMillis());
                prefEditor.putString("sbif_billing_status_code", statusCode);
                if ("0000".equals(statusCode)) {
                    prefEditor.putBoolean("sbif_summary_result", true);
                    AppUtils.saveBillingInfo(context, info);
                } else {
                    prefEditor.putBoolean("sbif_summary_result", false);
                }
                prefEditor.putString("sbif_msisdn", msisdn);
                // apply updates the in-memory preferences at once and writes to disk later, so
                // receivers of the broadcast sent from onPostExecute already read the new values.
                prefEditor.apply();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {}
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // True only means a response was parsed; receivers have to read sbif_summary_result to
            // learn whether the status was "0000".
            DataUsageBaseActivity.this.sendChargeInfoUpdated(result.booleanValue());
        }
    }

    /**
     * Sends a GET request for the point balance with the bearer token given as the first argument,
     * reads the XML with a pull parser, and stores status, balance and a timestamp in preferences.
     * onPostExecute broadcasts whether this completed.
     */
    class PointInfoTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            Context applicationContext = DataUsageBaseActivity.this.getApplicationContext();
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            String token = strings[0];
            String apiUrl = AppUtils.getPointInfoApiUrl(applicationContext);
            try {
                urlConnection = AppUtils.openBearerGetConnection(applicationContext, apiUrl, token);
                inputStream = urlConnection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, null);
                // Defaults to 0, so a response without usablePointTotal is stored as zero points.
                int usablePointTotal = 0;
                int eventType = parser.getEventType();
                String statusCode = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            switch (parser.getName()) {
                                case "resultStatus":
                                    AppLogger.debug("resultStatus: " + parser.nextText());
                                    break;

                                case "statusCode":
                                    statusCode = parser.nextText();
                                    AppLogger.debug("statusCode: " + statusCode);
                                    break;

                                case "usablePointTotal":
                                    // A total that isn't an integer throws; the task returns false
                                    // and the stored values are left unchanged.
                                    usablePointTotal = Integer.parseInt(parser.nextText());
                                    AppLogger.debug("usablePointTotal: " + usablePointTotal);
                                    break;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // Written regardless of statusCode, so readers must check sbif_point_status_code
                // to tell a failed status from a real balance.
                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
                prefEditor.putLong("sbif_point_info_updated", System.currentTimeMillis());
                prefEditor.putString("sbif_point_status_code", statusCode);
                prefEditor.putInt("sbif_point_info_point", usablePointTotal);
                prefEditor.apply();

                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) { }
                }
                // The connection is disconnected after the stream is closed, on both success and
                // failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            DataUsageBaseActivity.this.sendPointInfoUpdated(result.booleanValue());
        }
    }

    /**
     * Static, so one lock is shared by every instance of every subclass. It guards the resumed
     * check and the login-dialog state in startLoginIfNeeded and showLoginError, so two callers
     * can't both open login or both open the error dialog.
     */
    static final Object alertLock = new Object();
    /**
     * Public and static: every instance, and any other code that locks it, serialises token
     * checking and refreshing with task start-up. Both onChargeInfoRequest and refreshPointInfo
     * take it.
     */
    public static final Object refreshLock = new Object();
    protected ZoneApplication app;
    /**
     * The latest point task of this instance; a new one starts only when this is null or not
     * RUNNING.
     */
    DataUsageBaseActivity.PointInfoTask pointInfoTask;
    /**
     * The latest billing task of this instance, checked the same way before a new one starts.
     */
    BillingInfoTask billingInfoTask;
    /**
     * While true, startLoginIfNeeded never opens the login screen, even when forced; onCreate
     * resets it to false.
     */
    protected boolean startBlocked;
    private AlertDialog latestVersionDialog;
    private AlertDialog loginErrorDialog;
    BroadcastReceiver chargeInfoReceiver;
    DrawerLayout drawerLayout;
    BroadcastReceiver dataUsageReceiver;
    BroadcastReceiver disableChargeMenuReceiver;
    private HttpPostTask dataUsageTask;
    BroadcastReceiver enableChargeMenuReceiver;
    BroadcastReceiver finishReceiver;
    private ZoneCoreService coreService;
    /**
     * Set by requestReturnToMain and consumed by the next foreground event, which replaces this
     * activity with MainActivity.
     */
    private boolean returnToMain;
    BroadcastReceiver pointInfoReceiver;
    private Intent serviceIntent;
    private AlertDialog ssoErrorDialog;
    /**
     * True between onResume and onPause. Receivers and dialog helpers check it so they don't act
     * on a screen that is not in front.
     */
    private boolean resumed;
    /**
     * Registered from onCreate to onDestroy, but it acts only while resumed.
     */
    private final BroadcastReceiver menuLoadedReceiver;
    ForegroundTracker.ForegroundListener foregroundListener;
    ServiceConnection coreConnection;

    /**
     * All listeners and receivers are built here so they exist before onCreate registers any of
     * them. Each captures this activity, and the lifecycle methods register and unregister them.
     */
    public DataUsageBaseActivity() {
        this.ssoErrorDialog = null;
        this.coreConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ZoneCoreService.LocalBinder, so the service must run in
                // this process. startService also starts the service, so it keeps running after
                // onPause unbinds it.
                DataUsageBaseActivity.this.coreService = ((ZoneCoreService.LocalBinder) service).getService();
                DataUsageBaseActivity.this.startService(DataUsageBaseActivity.this.serviceIntent);
                DataUsageBaseActivity.this.onServiceReady();
                // The menu reload and onCoreRefreshed run 100 ms later on the main thread, after
                // onServiceReady has already run.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DataUsageBaseActivity.this.coreService.reloadMenu(false);
                        DataUsageBaseActivity.this.onCoreRefreshed();
                    }
                }, 100L);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Losing the service ends this activity, after the subclass hook has had its turn.
                DataUsageBaseActivity.this.onServiceLost();
                DataUsageBaseActivity.this.finish();
            }
        };
        this.returnToMain = false;
        this.foregroundListener = new ForegroundTracker.ForegroundListener() {
            @Override
            public void onForeground() {
                AppLogger.debug("DEBUG", "onBecameForeground");
                if (DataUsageBaseActivity.this.returnToMain) {
                    DataUsageBaseActivity.this.returnToMain = false;
                    Intent intent = new Intent(DataUsageBaseActivity.this.getApplicationContext(), MainActivity.class);
                    DataUsageBaseActivity.this.startActivity(intent);
                    DataUsageBaseActivity.this.finish();
                } else if (DataUsageBaseActivity.this.app.isReady()) {
                    DataUsageBaseActivity.this.app.setReady(false);
                } else if (DataUsageBaseActivity.this.app.isPaused()) {
                    DataUsageBaseActivity.this.showServiceMessageIfNeeded();
                }
            }

            @Override
            public void onBackground() {
                AppLogger.debug("DEBUG", "onBecameBackground");
                try {
                    // The dialog tagged MESSAGE_DIALOG is dismissed with state loss allowed, since
                    // the activity may already have saved its state. Exceptions, such as the
                    // fragment being of another type, are only logged.
                    ServiceMessageDialog dialog = (ServiceMessageDialog) DataUsageBaseActivity.this.getFragmentManager().findFragmentByTag("MESSAGE_DIALOG");
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    AppLogger.warn("Dissmiss Dialog Exception: " + e.toString());
                }
            }
        };
        this.menuLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intents) {
                // Ignored while paused; after the next resume, onServiceConnected calls
                // onCoreRefreshed itself.
                if (DataUsageBaseActivity.this.resumed) {
                    DataUsageBaseActivity.this.onCoreRefreshed();
                }
            }
        };
        this.dataUsageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DataUsageBaseActivity.this.onDataUsageRequest();
            }
        };
        this.chargeInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DataUsageBaseActivity.this.onChargeInfoRequest();
            }
        };
        this.pointInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to false, so a broadcast without it fetches points without
                // the swipe throttle.
                DataUsageBaseActivity.this.refreshPointInfo(intent.getBooleanExtra("point_info_reduce_access", false));
            }
        };
        this.enableChargeMenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // featureThree hides the charge-setting item in setContentView and also stops this
                // broadcast from showing it again.
                if (!FeatureFlags.featureThree) {
                    DataUsageBaseActivity.this.findViewById(R.id.drawer_data_charge_setting_box).setVisibility(View.VISIBLE);
                }
            }
        };
        this.disableChargeMenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DataUsageBaseActivity.this.findViewById(R.id.drawer_data_charge_setting_box).setVisibility(View.GONE);
            }
        };
        this.finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // FINISH is sent by sendFinishBroadcast and by logout. Every instance registered
                // since onCreate flushes its logs and finishes.
                DataUsageBaseActivity.this.exitApp();
            }
        };
    }

    private boolean isTaskRunning(AsyncTask task) {
        // Only RUNNING counts. A task that was created but not yet started (PENDING), or has
        // FINISHED, counts as idle.
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * The minimum gap between swipe refreshes of point info: one hour (3,600,000 ms) unless the
     * debug screen sets another.
     */
    public long getAccessIntervalMillis() {
        // A preference value that isn't a whole number throws NumberFormatException from this
        // call.
        return Long.parseLong(AppUtils.getPrefString(this, "debug_point_info_swipe_refresh_limit", "3600000"));
    }

    public long getRefreshInterval() {
        // A fixed hour in milliseconds; subclasses can override it.
        return 3600000L;
    }

    public boolean isAnyTaskRunning() {
        // Short-circuits at the first running task: data usage, then billing, then points.
        return isDataUsageTaskRunning() || isBillingInfoTaskRunning() || isPointInfoTaskRunning();
    }

    public boolean isDataUsageTaskRunning() {
        return isTaskRunning(dataUsageTask);
    }

    public boolean isBillingInfoTaskRunning() {
        return isTaskRunning(billingInfoTask);
    }

    public boolean isPointInfoTaskRunning() {
        return isTaskRunning(pointInfoTask);
    }

    public void requestReturnToMain() {
        this.returnToMain = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a ZoneApplication; the cast throws otherwise.
        this.app = (ZoneApplication) this.getApplication();
        this.startBlocked = false;
        // The menu-loaded and finish receivers live from onCreate to onDestroy, so a finish
        // request still reaches a paused activity. The other receivers follow onResume and
        // onPause.
        this.registerReceiver(this.menuLoadedReceiver, new IntentFilter("jp.norvemex.mb.dtm.sbz.MENU_DID_LOAD"));
        this.registerReceiver(this.finishReceiver, new IntentFilter("jp.norvemex.mb.dtm.FINISH"));
        // Called for its side effects; the token itself is not needed here
        AppUtils.initAuthManager(this);
        FidoUtil.setOnCreated(this.getApplicationContext(), Boolean.valueOf(false));
        // Registered for the whole lifetime of the activity and removed in onDestroy.
        ForegroundTracker.getInstance().addListener(this.foregroundListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // Rebuilt on each resume and reused by onServiceConnected to start the service.
        this.serviceIntent = new Intent(this, ZoneCoreService.class);
        this.bindService(this.serviceIntent, this.coreConnection, Context.BIND_AUTO_CREATE);
        this.registerReceiver(this.dataUsageReceiver, new IntentFilter("jp.norvemex.mb.dtm.REQUEST_DATA_USAGE_UPDATE"));
        this.registerReceiver(this.chargeInfoReceiver, new IntentFilter("jp.norvemex.mb.dtm.REQUEST_UPDATE_CHARGE_INFO"));
        this.registerReceiver(this.pointInfoReceiver, new IntentFilter("jp.norvemex.mb.dtm.REQUEST_UPDATE_POINT_INFO"));
        this.registerReceiver(this.enableChargeMenuReceiver, new IntentFilter("jp.norvemex.mb.dtm.ENABLE_DATA_CHARGE_SETTING_MENU"));
        this.registerReceiver(this.disableChargeMenuReceiver, new IntentFilter("jp.norvemex.mb.dtm.DISABLE_DATA_CHARGE_SETTING_MENU"));
        // A login error dialog is closed once a refresh token exists again. The reference is
        // dropped whenever the dialog is no longer showing, so showLoginError can create a new
        // one.
        if (this.loginErrorDialog != null) {
            if (AppUtils.hasRefreshToken(this) && this.loginErrorDialog.isShowing()) {
                this.loginErrorDialog.dismiss();
            }
            if (!this.loginErrorDialog.isShowing()) {
                this.loginErrorDialog = null;
            }
        }
    }

    @Override
    protected void onPause() {
        this.resumed = false;
        // Unbinding and unregistering mirror onResume one for one. unregisterReceiver throws
        // IllegalArgumentException for a receiver that isn't registered, so both lists must stay
        // in step.
        this.unbindService(this.coreConnection);
        this.unregisterReceiver(this.dataUsageReceiver);
        this.unregisterReceiver(this.chargeInfoReceiver);
        this.unregisterReceiver(this.pointInfoReceiver);
        this.unregisterReceiver(this.enableChargeMenuReceiver);
        this.unregisterReceiver(this.disableChargeMenuReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(this.menuLoadedReceiver);
        this.unregisterReceiver(this.finishReceiver);
        ForegroundTracker.getInstance().removeListener(this.foregroundListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the charge-setting screen's result is handled here; it reloads data usage with a
        // progress dialog.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            this.refreshDataUsage(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's home/up button finishes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void onCoreRefreshed() {
    }

    protected void onDataUsageRequest() {
        // A broadcast request refreshes without a progress dialog.
        this.refreshDataUsage(false);
    }

    /**
     * Offline, it sends a false result and marks the app paused, so the next foreground event runs
     * the service message check. Without a refresh token, it sends a true result so listeners get
     * an answer, then opens login.
     */
    protected void onChargeInfoRequest() {
        if (!AppUtils.isDataConnected(this)) {
            this.sendChargeInfoUpdated(false);
            this.app.setPaused(true);
        } else {
            if (!AppUtils.hasRefreshToken(this)) {
                this.notifyChargeInfoUpdated();
                this.startLogin();
                return;
            }

            // While the lock is held, an invalid token is refreshed, but this call starts no
            // fetch. The billing task starts only when the token is already valid and no billing
            // task is running. For example, a request with an expired token only refreshes it, and
            // a later request does the fetch.
            synchronized (refreshLock) {
                AccessToken at = AppUtils.initAuthManager(this);
                if (!at.isValid()) {
                    try {
                        AppLogger.debug("[712]refreshToken");
                        at.refreshToken();
                    } catch (SsoException e) {
                        AppLogger.error("My SoftBank SSO error: " + SsoException.getErrorMessage(e.getMessage(), e.getDetail()));
                        // invalid_grant also clears the stored billing preferences. Any SSO error
                        // sends a true update and shows the login error dialog, whose OK button
                        // leads to login.
                        if (e.getMessage().equals("invalid_grant")) {
                            AppUtils.clearBillingInfoPrefs(this.getApplicationContext());
                        }
                        this.notifyChargeInfoUpdated();
                        this.showErrorDialog(e.getMessage());
                    }
                } else if (billingInfoTask == null || billingInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
                    billingInfoTask = new DataUsageBaseActivity.BillingInfoTask();
                    billingInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, at.getToken());
                }
            }
        }
    }

    /**
     * The URL set under propName on the debug screen, else defaultValue. Subclasses may override
     * this to look up another URL.
     */
    protected String getUrlOrDefault(String propName, String defaultValue) {
        return AppUtils.getPrefString(this, propName, defaultValue);
    }

    /**
     * For example, ("8102", true) gives the closed-hours prefix, a newline, the closed-hours
     * message and " (8102)". ("3103", false) gives the contract message and " (3103)". (null,
     * false) gives only the default message, with no code suffix.
     */
    protected String buildErrorMessage(String errorCode, boolean withPrefix) {
        StringBuilder builder = new StringBuilder();
        if (withPrefix) {
            if ("8102".equals(errorCode)) {
                builder.append(getString(R.string.ci_error_message_prefix_closed_hours));
            } else {
                builder.append(getString(R.string.ci_error_message_dialog_prefix));
            }
            builder.append("\n");
        }
        if (errorCode == null) {
            builder.append(getString(R.string.ci_error_message_default));
        } else {
            switch (errorCode) {
                case "3102":
                case "3103":
                    builder.append(getString(R.string.ci_error_message_contract));
                    break;
                case "4301":
                case "8101":
                case "8202":
                case "8203":
                case "8204":
                case "8206":
                case "8207":
                    builder.append(getString(R.string.ci_error_message_temporarily_unavailable));
                    break;
                case "8102":
                    builder.append(getString(R.string.ci_error_message_closed_hours));
                    break;
                case "4302":
                    builder.append(getString(R.string.ci_error_message_point_insufficient));
                    break;
                default:
                    builder.append(getString(R.string.ci_error_message_default));
                    break;
            }
            // The raw code is appended to every non-null result, unknown codes included, so the
            // user always sees the code.
            builder.append(String.format(" (%s)", errorCode));
        }
        return builder.toString();
    }

    protected String getErrorMessage(String errorCode) {
        return buildErrorMessage(errorCode, false);
    }

    /**
     * errorCode must not be null: a switch on a null String throws NullPointerException. Only
     * "4302" gets the warning title; every other code gets the notice title.
     */
    protected String getErrorTitle(String errorCode) {
        String title;
        switch (errorCode) {
            case "4302":
                title = getString(R.string.ci_error_message_title_warning);
                break;
            default:
                title = getString(R.string.ci_error_message_title_notice);
                break;
        }
        return title;
    }

    protected void showSsoError(final Intent intent, final DialogInterface.OnClickListener okListener) {
        // Any earlier SSO dialog is dismissed and dropped before the new error is read, so this
        // activity holds at most one.
        if (ssoErrorDialog != null) {
            if (ssoErrorDialog.isShowing()) ssoErrorDialog.dismiss();
            ssoErrorDialog = null;
        }
        final String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
        final String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");
        AppLogger.debug(String.format("errorCode: %s", errorCode));
        // Without an error code, no dialog is created and ssoErrorDialog stays null.
        if (errorCode != null) {
            ssoErrorDialog = FidoUtil.createDialog(this, errorCode, errorDescription, okListener);
        }
    }

    protected void startSsoErrorActivity(Intent intent) {
        AppLogger.flush();
        // Copies the incoming intent with its extras, retargets it at this same activity class
        // with the SSO error action, and uses FLAG_ACTIVITY_CLEAR_TOP to clear any activities
        // above an existing instance. Logs are flushed first.
        Intent errorIntent = new Intent(intent);
        errorIntent.setAction("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR");
        errorIntent.setClassName("jp.norvemex.mb.dtm", this.getClass().getName());
        errorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FidoUtil.logIntent(errorIntent);
        startActivity(errorIntent);
    }

    protected void requestPointInfo() {
        this.refreshPointInfo(false);
    }

    protected void refreshPointInfo(final boolean reduceAccess) {
        // featureFour turns point fetching off; listeners still receive a true update.
        if (FeatureFlags.featureFour) {
            notifyPointInfoUpdated();
            return;
        }

        if (!AppUtils.isDataConnected(this)) {
            sendPointInfoUpdated(false);
            return;
        }

        if (!AppUtils.hasRefreshToken(this)) {
            notifyPointInfoUpdated();
            startLogin();
            return;
        }

        synchronized (refreshLock) {
            AccessToken at = AppUtils.initAuthManager(this);
            if (!at.isValid()) {
                try {
                    AppLogger.debug("[712]refreshToken");
                    at.refreshToken();
                } catch (SsoException e) {
                    AppLogger.error("My SoftBank SSO error: " + SsoException.getErrorMessage(e.getMessage(), e.getDetail()));
                    if (e.getMessage().equals("invalid_grant")) {
                        AppUtils.clearBillingInfoPrefs(this.getApplicationContext());
                    }
                    this.notifyPointInfoUpdated();
                    this.showErrorDialog(e.getMessage());
                }
            } else if (pointInfoTask == null || pointInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
                // The throttle applies only to swipe requests. With the default one-hour interval,
                // a swipe 20 minutes (1,200,000 ms) after the last one leaves 2,400,000 ms and
                // shows 40 minutes. With 90 s left, ceil(1.5) shows 2 minutes. The time is saved
                // only when a fetch is allowed, so refused swipes don't extend the wait.
                if (reduceAccess) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    // Defaults to 0, so the first throttled swipe is always allowed.
                    long lastTime = pref.getLong("point_info_swipe_refreshed_time", 0L);
                    long until = lastTime + this.getAccessIntervalMillis();
                    long now = System.currentTimeMillis();
                    AppLogger.debug("lastTime: " + AppUtils.formatTimestamp(lastTime) + ", until: " + AppUtils.formatTimestamp(until));
                    if (now < until) {
                        this.notifyPointInfoUpdated();
                        Toast.makeText(this, getString(R.string.point_info_toast_access_restricted, java.lang.Math.round(Math.ceil(((double) until - now) / 1000 / 60))), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong("point_info_swipe_refreshed_time", System.currentTimeMillis());
                    editor.apply();
                }
                pointInfoTask = new DataUsageBaseActivity.PointInfoTask();
                pointInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, at.getToken());
            }
        }
    }

    /**
     * Offline, it sends a false result. Without a refresh token, it sends a true result and opens
     * login. Otherwise it starts one HttpPostTask against the traffic-state URL, and a success or
     * failure broadcast follows when the task reports back.
     */
    protected void refreshDataUsage(final boolean showProgress) {
        if (!AppUtils.isDataConnected(this)) {
            this.sendDataUsageUpdated(false);
            return;
        }

        if (!AppUtils.hasRefreshToken(this)) {
            this.notifyDataUsageUpdated();
            this.startLogin();
            return;
        }
        final ProgressDialog progress = new ProgressDialog(this);
        if (showProgress && !isDataUsageTaskRunning()) {
            progress.setMessage(getString(R.string.data_usage_refreshing));
            progress.setCancelable(false);
            progress.show();
        }
        // Only one usage request runs at a time. The dialog above is created even when no new
        // task starts, but shown only when one does.
        if (dataUsageTask == null || dataUsageTask.getStatus() != AsyncTask.Status.RUNNING) {
            // HttpPostTask reports through three callbacks: a failure carrying text and a login
            // flag, success carrying the response text, and a plain error. Each one dismisses the
            // progress dialog when it was requested.
            dataUsageTask = new HttpPostTask(this, new RequestCallback() {
                @Override
                public void onResult(String text, boolean isLoginFailed) {
                    if (showProgress) {
                        progress.dismiss();
                    }
                    // On this path a false update is always sent. Then either the error dialog
                    // opens, with the text used as the error code, or login opens when the failure
                    // was a login failure.
                    DataUsageBaseActivity.this.sendDataUsageUpdated(false);
                    if (!isLoginFailed) {
                        DataUsageBaseActivity.this.showErrorDialog(text);
                    } else {
                        DataUsageBaseActivity.this.startLogin();
                    }
                }

                @Override
                public void onResult(String text) {
                    if (showProgress) {
                        progress.dismiss();
                    }
                    // The raw response is saved before parsing, so it is stored even when JSON
                    // parsing fails; a parse failure only skips the analytics event.
                    DataUsageBaseActivity.this.saveSpeedLimitResult(text);
                    try {
                        DataUsageResponse data = new DataUsageResponse(text);
                        // One of three fixed labels is chosen: the first two when the response has
                        // a model type (split by isModelType2), the third when it has none.
                        String contractType = data.hasModelType()
                                ? (data.isModelType2() ? "データシェア子回線" : "データシェア親回線")
                                : "単回線";
                        AppUtils.sendGaEventWithCustomDimension(DataUsageBaseActivity.this.getApplication(), "データ通信量", "データ取得完了",
                                DataUsageBaseActivity.this.getResources().getInteger(R.integer.ga_custom_dimension_data_contract_type),
                                contractType);
                    } catch (JSONException e) { }
                    // A true update is sent whether or not the analytics event went out.
                    DataUsageBaseActivity.this.notifyDataUsageUpdated();
                }

                @Override
                public void onError(String errorMessage) {
                    if (showProgress) {
                        progress.dismiss();
                    }
                    DataUsageBaseActivity.this.sendDataUsageUpdated(false);
                }
            });
            String url = AppUtils.getCustomerTrafficStateApiUrl(this);
            // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks
            // instead of queueing it on the serial executor.
            dataUsageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Stores the raw response, a timestamp and an updated flag together in the default
     * preferences, where other screens read them.
     */
    protected void saveSpeedLimitResult(String result) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        prefEditor.putString("speed_limit_api_result", result);
        prefEditor.putLong("speed_limit_api_updated_time", System.currentTimeMillis());
        prefEditor.putBoolean("speed_limit_updated", true);
        prefEditor.apply();
    }

    /**
     * Sends a successful update. It is also used when nothing was fetched (no token, SSO error),
     * so listeners always get an answer.
     */
    protected void notifyChargeInfoUpdated() {
        this.sendChargeInfoUpdated(true);
    }

    protected void notifyPointInfoUpdated() {
        this.sendPointInfoUpdated(true);
    }

    protected void notifyDataUsageUpdated() {
        this.sendDataUsageUpdated(true);
    }

    protected void sendFinishBroadcast() {
        Intent intent = new Intent("jp.norvemex.mb.dtm.FINISH");
        this.sendBroadcast(intent);
    }

    /**
     * Not forced, so it does nothing while the activity is paused.
     */
    protected void startLogin() {
        this.startLoginIfNeeded(false);
    }

    protected void startLoginIfNeeded(boolean force) {
        synchronized (alertLock) {
            // Unless forced, it returns while paused. It opens Start002Activity only when login
            // isn't blocked and no login error dialog is showing; while that dialog is up, its OK
            // button is the way to login.
            if (!resumed && !force) return;
            if (!startBlocked && (loginErrorDialog == null || !loginErrorDialog.isShowing())) {
                startActivity(new Intent(this, Start002Activity.class));
            }
        }
    }

    protected void exitApp() {
        AppLogger.flush();
        finish();
    }

    protected void clearPictControlNotice() {
        // second must hold an integer string, otherwise NumberFormatException is thrown. For any
        // value other than 2, notification 1 is cancelled and the stored limit reset; the value 2
        // leaves both. A missing file does nothing.
        StringPair limit = (StringPair) AppUtils.readObjectFromFile(this.getApplicationContext(), "pict_control_limit.dat");
        if (limit != null) {
            final int currentValue = Integer.parseInt(limit.second);
            if (currentValue != 2) {
                NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.cancel(1);
                AppUtils.resetControlLimitStore(this.getApplicationContext());
            }
        }
    }

    /**
     * Refreshes an invalid token synchronously, posts reqBody with it, and reads the whole
     * response into memory so the connection can be closed before returning. Returns null on an
     * SSO error or any IOException, including HTTP error statuses that make getInputStream throw.
     * It does network I/O, so it must run off the main thread, as ChargeSettingTask does.
     */
    protected InputStream openAuthorizedStream(String url, String reqBody) {
        Context ctx = this.getApplicationContext();
        AccessToken at = AppUtils.initAuthManager(ctx);
        if (!at.isValid()) {
            try {
                AppLogger.debug("[712]refreshToken");
                at.refreshTokenSync();
            } catch (SsoException e) {
                AppLogger.error("My SoftBank Auth: " + SsoException.getErrorMessage(e.getMessage(), e.getDetail()));
                return null;
            }
        }
        AppLogger.debug("URL: " + url);
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            urlConnection = AppUtils.openBearerPostConnection(ctx, url, at.getToken(), reqBody);
            urlConnection.connect();
            AppLogger.debug("HTTP status code: " + urlConnection.getResponseCode());
            inputStream = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream, 4096);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            for(int len = 0; (len = bis.read(buffer)) != -1; ) {
                os.write(buffer, 0, len);
            }
            // The bytes are decoded and re-encoded as UTF-8. The caller reads the returned
            // in-memory stream after this connection has been closed in finally.
            return new ByteArrayInputStream(os.toString("UTF-8").getBytes("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    protected void onServiceReady() {
    }

    protected void onServiceLost() {
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Every subclass layout passes through here. A layout without R.id.drawer skips the drawer
        // wiring, but one that has it must contain each item id used below, since findViewById
        // would otherwise return null.
        drawerLayout = findViewById(R.id.drawer);
        if (drawerLayout != null) {
            drawerLayout.findViewById(R.id.drawer_my_softbank).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppUtils.openUrl(DataUsageBaseActivity.this, UrlConfig.getTopUrl(getCoreService()), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            drawerLayout.findViewById(R.id.drawer_change_data_charge_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new task is created per tap. execute() uses the serial executor, unlike
                    // the other fetches here, and its non-cancelable progress dialog blocks
                    // further taps while it runs.
                    new ChargeSettingTask().execute();
                }
            });

            // featureThree hides the charge-setting item from the start; the enable broadcast
            // honours the same flag.
            if (FeatureFlags.featureThree) {
                drawerLayout.findViewById(R.id.drawer_data_charge_setting_box).setVisibility(View.GONE);
            }

            drawerLayout.findViewById(R.id.drawer_find_softbank_shop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getApplicationContext();
                    try {
                        AppUtils.openUrl(DataUsageBaseActivity.this, AppUtils.getDmConfirmUrlFirst(context), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            drawerLayout.findViewById(R.id.drawer_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataUsageBaseActivity.this.startActivity(new Intent(getApplicationContext(), AppSettingActivity.class));
                }
            });

            // Steps in order: set the first-logout dialog flag, turn a prepaid contract into the
            // prepaid login flag, remove the prepaid preference, log out of the auth manager,
            // broadcast FINISH so every open instance closes (this one included), open the start
            // screen, then clear WebView cookies.
            drawerLayout.findViewById(R.id.drawer_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataUsageBaseActivity.this.getApplicationContext());
                    AppUtils.setLogoutFirstDialogFlag(DataUsageBaseActivity.this, true);
                    if (prefs.getBoolean("my_softbank_prepaid_contract", false)) {
                        AppUtils.setPrepaidLoginFlag(DataUsageBaseActivity.this, true);
                    }
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.remove("my_softbank_prepaid_contract");
                    prefsEditor.apply();
                    AppUtils.initAuthManager(DataUsageBaseActivity.this).logout();
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    DataUsageBaseActivity.this.startActivity(new Intent(DataUsageBaseActivity.this, Start002Activity.class));
                    // removeAllCookie is the call below API 21. From API 21 the asynchronous
                    // removeAllCookies is used, with no callback.
                    if (Build.VERSION.SDK_INT < 21) {
                        CookieManager.getInstance().removeAllCookie();
                    } else {
                        CookieManager.getInstance().removeAllCookies(null);
                    }
                }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolBar);
        // Layouts without a toolbar keep whatever action bar the theme provides.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Runs under alertLock. It is skipped while paused or while a login error dialog is showing,
     * so repeated failures show a single dialog. errorCode must not be null. "sbid_invalid_user"
     * gets its own message and any other code gets the generic one, both with the code filled in.
     */
    protected void showLoginError(String errorCode, DialogInterface.OnClickListener listener) {
        synchronized (alertLock) {
            if (!resumed) return;
            if (loginErrorDialog != null && loginErrorDialog.isShowing()) return;

            String message = errorCode.equals("sbid_invalid_user")
                    ? getString(R.string.login_failed_invalid_user, errorCode)
                    : getString(R.string.login_failed_other, errorCode);
            this.loginErrorDialog = (new AlertDialog.Builder(this))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }
    }

    public void showErrorDialog(String errorCode) {
        // The OK button closes the dialog and then asks for login through startLogin.
        this.showLoginError(errorCode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DataUsageBaseActivity.this.startLogin();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is sent on every start, not only on the first creation.
        this.trackScreenView();
    }

    protected void enableHomeUp() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shown only while resumed, and for non-prepaid users only once a layout mode is chosen (the
     * code treats -1 as not chosen). An older update dialog is cancelled first. The latest version
     * code is recorded after showing, in the private "pref" file rather than the default
     * preferences read above.
     */
    protected void showLatestVersionNotice() {
        boolean isPrepaid = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("my_softbank_prepaid_contract", false);

        if (!resumed || (!isPrepaid && LayoutModePreference.getLayoutMode(this) == -1)) {
            return;
        }
        if (latestVersionDialog != null && latestVersionDialog.isShowing()) {
            latestVersionDialog.cancel();
        }

        SharedPreferences.Editor prefsEditor = getSharedPreferences("pref", 0).edit();

        int latestVersionCode = AppUtils.getLatestVersionCode(getApplicationContext());
        boolean isForcedUpdate = AppUtils.isUpdateForced(getApplicationContext());

        AlertDialog dialog = AppUtils.buildUpdateDialog(this, isForcedUpdate);
        this.latestVersionDialog = dialog;
        dialog.show();

        prefsEditor.putInt("notified_latest_version_code", latestVersionCode);
        prefsEditor.apply();
    }

    protected ZoneCoreService getCoreService() {
        return this.coreService;
    }

    protected void trackScreenView() {
        String className = this.getClass().getName();
        // Looks up a string resource named after the fully qualified class name. Id 0 means there
        // is none, and only a debug line is logged. Otherwise the hit carries the device model as
        // a custom dimension.
        int nameId = this.getResources().getIdentifier(className, "string", this.getPackageName());
        if (nameId != 0) {
            Tracker tracker = this.app.getTracker();
            tracker.setScreenName(this.getString(nameId));
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(getResources().getInteger(R.integer.zone_ga_custom_dimension_build_model), AppUtils.getDeviceModel(this))
                    .build());
        } else {
            AppLogger.debug("GAv4", "Screen name not defined for " + className);
        }
    }

    /**
     * Each result broadcast carries one boolean extra. True from the notify helpers also covers
     * cases where nothing was fetched.
     */
    protected void sendDataUsageUpdated(boolean success) {
        Intent intent = new Intent("jp.norvemex.mb.dtm.DATA_USAGE_UPDATED");
        intent.putExtra("jp.norvemex.mb.dtm.EXTRA_DATA_USAGE_RESULT", success);
        this.sendBroadcast(intent);
    }

    protected void sendChargeInfoUpdated(boolean success) {
        Intent intent = new Intent("jp.norvemex.mb.dtm.CHARGE_INFO_UPDATED");
        intent.putExtra("jp.norvemex.mb.dtm.EXTRA_CHARGE_INFO_RESULT", success);
        this.sendBroadcast(intent);
    }

    protected void sendPointInfoUpdated(boolean success) {
        Intent intent = new Intent("jp.norvemex.mb.dtm.POINT_INFO_UPDATED");
        intent.putExtra("jp.norvemex.mb.dtm.EXTRA_POINT_INFO_RESULT", success);
        this.sendBroadcast(intent);
    }

    public void refreshTokenInBackground() {
        // Creates a one-shot thread and posts one job that calls quit first. quit stops the looper
        // after the current message, so the job still runs to the end and the thread then exits.
        // It uses AccessToken.getInstance, not initAuthManager, and SSO failures are only logged.
        final HandlerThread thread = new HandlerThread("other");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                thread.quit();
                if (!AppUtils.isDataConnected(getApplicationContext())) {
                    return;
                }

                try {
                    AccessToken at = AccessToken.getInstance();
                    if (!at.isValid()) {
                        AppLogger.debug("[712]refreshToken");
                        AppLogger.debug("do synchronousRefreshAccessToken!!");
                        at.refreshTokenSync();
                    }
                } catch (SsoException e) {
                    AppLogger.error("My SoftBank Auth: " + SsoException.getErrorMessage(e.getMessage(), e.getDetail()));
                }
            }
        });
    }

    /**
     * Checks, in order: screen class name, auto-update flag, refresh token, terms agreement,
     * layout mode, not prepaid. It returns false at the first check that fails, otherwise it
     * starts MessageDialogTask on the thread pool and returns true. onForeground ignores the
     * result.
     */
    protected boolean showServiceMessageIfNeeded() {
        String currentClassName = this.getClass().getSimpleName();
        AppLogger.debug("DEBUG", "checkAndShowServiceMessage " + currentClassName);
        // Matches by prefix of the simple class name, so any subclass whose name starts with one
        // of these words is excluded.
        if (currentClassName.startsWith("MainSplash") || currentClassName.startsWith("Tutorial") || currentClassName.startsWith("Start") || currentClassName.startsWith("Debug")) {
            AppLogger.debug("DEBUG", "Can't show message in " + currentClassName);
            return false;
        }

        // メッセージチェックがONかどうか
        if (!app.isAutoUpdateEnabled()) {
            AppLogger.debug("DEBUG", "mCheckMessageFlag is false");
            return false;
        }

        // ログイン済みかどうか
        if (!AppUtils.hasRefreshToken(this.getApplicationContext())) {
            AppLogger.debug("DEBUG", "Not logined");
            return false;
        }

        // 利用規約に同意済みかどうか
        SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
        // Only this exact key counts as agreement; it defaults to false when absent.
        if (!pref.getBoolean("terms_of_use_agreed_flag-4", false)) {
            AppLogger.debug("DEBUG", "Not agree terms");
            return false;
        }

        // レイアウトモード選択済みかどうか
        if (LayoutModePreference.getLayoutMode(this) == -1) {
            AppLogger.debug("DEBUG", "Layout not set");
            return false;
        }

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("my_softbank_prepaid_contract", false)) {
            AppLogger.debug("DEBUG", "Is prepaid");
            return false;
        }

        // Runs on the thread pool with this activity and the application, so the message check
        // doesn't wait behind serial AsyncTasks.
        new MessageDialogTask(this, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }
}
