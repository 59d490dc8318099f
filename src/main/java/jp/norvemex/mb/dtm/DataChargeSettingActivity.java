/*
 * Lets the user switch data charging between manual mode "01" and automatic mode "02" with a
 * top-up count limit, starting from the mode and limit passed in the launching Intent. Two
 * hand-linked radio buttons and a spinner of limits form the choice, and the apply button asks for
 * confirmation before running SaveSettingTask. That task builds the XML request on the UI thread
 * in onPreExecute, posts it through openAuthorizedStream in the background and reads the returned
 * statusCode. It then shows either a success dialog that finishes the screen or an error dialog
 * that keeps it open. currentMode and currentLimit are kept so the result can tell which change
 * was made.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class DataChargeSettingActivity extends DataUsageBaseActivity {
    /**
     * Mode and limit the screen was opened with, read from the Intent extras; after a successful
     * save they are compared with the new values to pick the analytics event.
     */
    private String currentLimit;
    private String currentMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_charge_setting);

        View toolBar = findViewById(R.id.toolBar);
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.data_usage_head));

        setTitle(R.string.data_charge_setting_title);
        enableHomeUp();

        // Failures opening the page are printed and otherwise ignored.
        findViewById(R.id.notice_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                try {
                    AppUtils.openUrl(DataChargeSettingActivity.this, AppUtils.getDmConfirmUrlSecond(context), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final RadioButton radioManual = (RadioButton) findViewById(R.id.radio_manual);
        final RadioButton radioAuto = (RadioButton) findViewById(R.id.radio_auto);
        final View autoChargeLimit = findViewById(R.id.auto_charge_limit);

        // The two buttons are kept exclusive by hand, each one unchecking the other; the limit
        // area becomes INVISIBLE rather than GONE so the layout keeps its space.
        radioManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioManual.setChecked(true);
                radioAuto.setChecked(false);
                autoChargeLimit.setVisibility(View.INVISIBLE);
            }
        });
        radioAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioManual.setChecked(false);
                radioAuto.setChecked(true);
                autoChargeLimit.setVisibility(View.VISIBLE);
            }
        });
        // The surrounding rows forward taps to their radio buttons, so the whole row is a tap
        // target.
        findViewById(R.id.charge_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioManual.performClick();
            }
        });
        findViewById(R.id.charge_auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioAuto.performClick();
            }
        });

        final Spinner countList = (Spinner) findViewById(R.id.count_list);
        // Spinner index matches the limit: index 0 is unlimited with value "LL", and index n for n
        // from 1 to 10 has the two-digit value, e.g. index 3 holds "03". Restoring below relies on
        // this.
        ArrayAdapter<ChargeLimitItem> countAdapter = new ArrayAdapter<>(this, R.layout.list_data_charge_spinner_item);
        countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countAdapter.add(new ChargeLimitItem(getString(R.string.data_charge_unlimited), "LL"));
        for (int i = 1; i <= 10; i++) {
            countAdapter.add(new ChargeLimitItem(getString(R.string.data_charge_count, i), String.format(Locale.US, "%02d", i)));
        }
        countList.setAdapter(countAdapter);

        findViewById(R.id.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DataChargeSettingActivity.this);
                // Only the confirm dialog's OK starts the save; cancel dismisses it without a
                // request.
                if (radioAuto.isChecked()) {
                    ChargeLimitItem item = (ChargeLimitItem) countList.getSelectedItem();
                    builder.setTitle(R.string.data_charge_apply_enable_auto_charge_confirm_title)
                            .setMessage(getString(R.string.data_charge_apply_enable_auto_charge_confirm_body, item.toString()));
                } else {
                    builder.setTitle(R.string.data_charge_apply_disable_auto_charge_confirm_title)
                            .setMessage(R.string.data_charge_apply_disable_auto_charge_confirm_body);
                }
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SaveSettingTask().execute();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        // 注意書きにハイパーリンクを設置
        String txtUrls[] = {
                AppUtils.getDmConfirmUrlSecond(this)
        };

        String txt = getString(R.string.data_charge_setting_notice);
        SpannableString span = new SpannableString(txt);
        // Each match of the fixed phrase is linked to the URL at the same index, and the loop
        // stops at whichever runs out first, so with one URL only the first match becomes a link.
        Pattern p = Pattern.compile("ウェブ");
        Matcher m = p.matcher(txt);

        int id = 0;
        while (m.find() && id < txtUrls.length) {
            final String url = txtUrls[id];
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    try {
                        AppUtils.openUrl(DataChargeSettingActivity.this, url, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
            // Both spans cover the same range, so the linked text is blue and clickable; exclusive
            // bounds keep text typed at either edge out of the span.
            span.setSpan(clickableSpan, m.start(), m.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(colorSpan, m.start(), m.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            ++id;
        }
        TextView notice = (TextView) findViewById(R.id.notice);
        notice.setText(span);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        notice.setMovementMethod(LinkMovementMethod.getInstance());

        // 現在の値を復元
        Intent i = getIntent();
        currentMode = i.getStringExtra("current_mode");
        currentLimit = i.getStringExtra("current_limit");
        // performClick runs the radio listeners above, so checked state and limit visibility are
        // set as if the user had tapped. Any other mode value leaves both untouched.
        if ("01".equals(currentMode)) {
            findViewById(R.id.radio_manual).performClick();
        } else if ("02".equals(currentMode)) {
            findViewById(R.id.radio_auto).performClick();
            if (!"LL".equals(currentLimit)) {
                // MIN_VALUE marks a non-numeric limit; it fails the positive check, so the spinner
                // keeps its default selection. For example, "05" parses to 5 and selects index 5,
                // the item with value "05".
                int limit = Integer.MIN_VALUE;
                try {
                    limit = Integer.parseInt(currentLimit);
                } catch (NumberFormatException ignore) {
                }
                if (limit > 0) {
                    countList.setSelection(limit);
                }
            } else {
                countList.setSelection(0);
            }
        }
    }

    /**
     * Spinner entry: toString gives the label the spinner shows and the confirm text uses, while
     * getValue gives the code sent in the request.
     */
    class ChargeLimitItem {
        private String label;
        private String value;

        ChargeLimitItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Fields are set in onPreExecute on the UI thread and read in doInBackground and showResult;
     * one task instance carries one save.
     */
    class SaveSettingTask extends AsyncTask<Void, Void, Boolean> {
        String limit;
        String mode;
        ProgressDialog progressDialog;
        String requestBody;
        String successBody;
        String successTitle;
        String errorStatusCode;

        protected Boolean sendRequest(Void... params) {
            boolean success = false;
            String status = null;
            AppLogger.debug("body: " + requestBody);

            // A debug URL override is used when present, otherwise the API string resource; a null
            // stream skips parsing and reports failure.
            InputStream req = openAuthorizedStream(getUrlOrDefault("debug_data_charge_set_setting_url",
                    getString(R.string.sbif_api_data_charge_change_setting)), requestBody);
            if (req != null) {
                XmlPullParser p = Xml.newPullParser();
                try {
                    p.setInput(req, null);
                    int type = p.getEventType();
                    // Walks every event to the end of the document; a later statusCode overwrites
                    // an earlier one, and resultStatus is only logged.
                    while (type != XmlPullParser.END_DOCUMENT) {
                        switch (type) {
                            case XmlPullParser.START_TAG:
                                switch (p.getName()) {
                                    case "resultStatus":
                                        AppLogger.debug("resultStatus: " + p.nextText());
                                        break;
                                    case "statusCode":
                                        status = p.nextText();
                                        AppLogger.debug("statusCode: " + status);
                                }
                                break;
                        }
                        type = p.next();
                    }
                    // Only the code "0000" counts as success. Any other code, or null when the
                    // response had no statusCode, is kept for the error message, while parse or
                    // read errors leave success false.
                    if ("0000".equals(status)) {
                        success = true;
                    } else {
                        errorStatusCode = status;
                    }
                } catch (XmlPullParserException e) {
                } catch (IOException ignore) {
                }
            }
            return success;
        }

        /**
         * Runs on the UI thread after the request.
         */
        protected void showResult(Boolean success) {
            progressDialog.dismiss();

            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(DataChargeSettingActivity.this);
            if (success) {
                // An analytics event is sent only for a real change: manual to auto, auto to
                // manual, or auto with a different limit; saving the same setting again sends
                // none. limit is compared only in mode "02", the one branch that sets it.
                String action = null;
                if ("01".equals(mode)) {
                    if ("02".equals(currentMode)) {
                        action = "通信モード切り替え完了_快適To制限";
                    }
                } else if ("02".equals(mode)) {
                    if ("01".equals(currentMode)) {
                        action = "通信モード切り替え完了_制限To快適";
                    } else if (!limit.equals(currentLimit)) {
                        action = "快適モード上限回数変更完了";
                    }
                }
                if (action != null) {
                    AppUtils.sendGaEvent(getApplication(), "データ通信量申込", action);
                }
                builder.setTitle(successTitle)
                        .setMessage(successBody)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a successful save closes the screen. The error dialog
                                // leaves it open for another try. RESULT_OK makes the caller refresh
                                // the data usage.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
            } else {
                // errorStatusCode is null here when there was no stream, parsing failed or the
                // response carried no code.
                builder.setTitle(R.string.ci_error_message_title_notice)
                        .setMessage(buildErrorMessage(errorStatusCode, true))
                        .setPositiveButton(R.string.ok, null);
            }
            builder.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showResult(success);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user can't act while the request runs;
            // showResult dismisses it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(DataChargeSettingActivity.this);
            progressDialog.setMessage(getString(R.string.data_charge_refreshing));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Views are read here because doInBackground runs off the UI thread, so the request
            // reflects the selection when the task started.
            final RadioButton radioAuto = (RadioButton) findViewById(R.id.radio_auto);
            if (radioAuto.isChecked()) {
                final Spinner countList = (Spinner) findViewById(R.id.count_list);
                ChargeLimitItem item = (ChargeLimitItem) countList.getSelectedItem();

                mode = "02";
                limit = item.getValue();
                // Auto mode adds one attribute block carrying the limit value, e.g. "03" or "LL".
                // Manual mode passes an empty string in its place, so its body has no attribute
                // block.
                String prodOption = String.format("<productAttrInfo><attributeKey>02</attributeKey><attributeValue>%s</attributeValue></productAttrInfo>", limit);
                requestBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "<UpdateUseDataConfiguration><customerInfoRequest><productInfo><pccCde>PCC000103</pccCde><prdId>%s</prdId>%s</productInfo></customerInfoRequest></UpdateUseDataConfiguration>", mode, prodOption);
                successTitle = getString(R.string.data_charge_apply_enable_auto_charge_success_title);
                successBody = getString(R.string.data_charge_apply_enable_auto_charge_success_body, item.toString());
            } else {
                mode = "01";
                requestBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "<UpdateUseDataConfiguration><customerInfoRequest><productInfo><pccCde>PCC000103</pccCde><prdId>%s</prdId>%s</productInfo></customerInfoRequest></UpdateUseDataConfiguration>", mode, "");
                successTitle = getString(R.string.data_charge_apply_disable_auto_charge_success_title);
                successBody = getString(R.string.data_charge_apply_disable_auto_charge_success_body);
            }
        }
    }
}
