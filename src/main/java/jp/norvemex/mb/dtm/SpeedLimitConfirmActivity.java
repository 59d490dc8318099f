/*
 * Confirms one traffic-limit request before sending it. parseStatus maps the "result" extra to 0
 * (reserve), 1 (cancel) or 2 (apply). For that status, onCreate sets the title, a message, and a
 * detail made of the fee text plus the product's threshold name. It adds a setting button with a
 * status-specific listener and a back button. requestSpeedLimit builds the encrypted request JSON,
 * takes encryptionItem from the earlier response and posts it through HttpPostTask, with
 * ApiResultCallback handling the reply. The running task sits in a static field so onUserLeaveHint
 * can cancel it.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.HttpPostTask;
import jp.norvemex.mb.util.ProductEntry;
import jp.norvemex.mb.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信量設定の内容を確認して、問題なければAPIを呼び出す画面です。
 *
 */
public class SpeedLimitConfirmActivity extends ErrorMessageResolver {

    /**
     * Set by the status branch in onCreate and added to the analytics screen name.
     */
    private String title;

    /**
     * Static, so one task reference is shared by every instance. Each request replaces it.
     */
    private static HttpPostTask activeTask = null;

    private void addActionButton(String label, View.OnClickListener l) {
        Button button = createButton(getApplicationContext());
        button.setText(label);
        button.setOnClickListener(l);
        addCommandButton(button);
    }

    final void requestSpeedLimit(String url, String status, ProductEntry product, String jsonResp) {

        // The status and product travel with the callback so the reply can be handled for the same
        // request.
        ApiResultCallback callback = new ApiResultCallback(this, status, product);
        JSONObject json = Util.createEncryptionRequestJson(getApplicationContext(), true);
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(jsonResp);
            JSONArray ja = jsonResponse.getJSONArray("customerTrafficList");
            // Only the first customerTrafficList entry of the earlier response is used.
            String jg =  ja.getJSONObject(0).getString("encryptionItem");
            // The encryptionItem generated by createEncryptionRequestJson is replaced by the one
            // from the response.
            json.remove("encryptionItem");
            json.put("encryptionItem", jg);

            // status must not be null. Only "reserve" and "apply" add a productId; any other
            // status sends none.
            if (status.equals("reserve") || status.equals("apply")) {
                json.put("productId", product.getProductId());
            }
            json.put("msn", Util.getPhoneNumber(getApplicationContext()));
        }  catch (JSONException e) {
            AppLogger.error("json parse error", e.toString());
        }

        // The progress indicator is shown before the task starts; onUserLeaveHint hides it when it
        // cancels the task.
        showProgress(true);
        activeTask = new HttpPostTask(getApplicationContext(), callback);
        activeTask.execute(url, json.toString());
    }

    final void showNotice() {
        showMessageDialog(null, ErrorMessageResolver.getErrorMessage(getApplicationContext(), "999"), null, getString(R.string.ok), null, new NoticeClickListener(this));
    }

    private void addCallbackButton(String label, ButtonCallback callback) {
        Button button = createButton(getApplicationContext());
        button.setText(label);
        button.setOnClickListener(new CallbackClickListener(this, callback));
        addCommandButton(button);
    }

    @Override
    protected void sendScreenView() {
        // Looks up a string resource named after the full class name; 0 means none exists, and
        // nothing is sent.
        final int resId = getResources().getIdentifier(getClass().getName(), "string", getPackageName());
        if (resId != 0) {
            final String label = getResources().getString(resId);
            // The screen name is "label_title"; if no status matched, title is null and the name
            // ends in "_null".
            EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", label + "_" + title).build());
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String result = getIntent().getStringExtra("result");
        ProductEntry product = (ProductEntry)getIntent().getSerializableExtra("ProductListValues");

        ButtonCallback callback = null;
        String message = null;
        // The detail starts with the fee text, and each known status appends a newline and the
        // threshold name.
        StringBuilder detail = new StringBuilder(getString(R.string.traffic_data_additional_fee));
        View.OnClickListener l = null;

        setTitleConfirmStyle(true);
        setMessageConfirmStyle(true);
        setDetailConfirmStyle(true);

        // For statuses 0 to 2, product must be non-null, since getThresholdName is called on it.
        switch (parseStatus(result)) {
        case 0: // 予約申込
            title = getString(R.string.speed_limit_setting_title_reserve);
            message = getString(R.string.tap_setting_button_for_reserve);
            l = new ReserveClickListener(this, product, result);
            callback = new ReserveBackCallback(this);
            detail.append("\n").append(product.getThresholdName());
            break;
        case 1: // 予約取消
            title = getString(R.string.speed_limit_setting_title_cancel);
            message = getString(R.string.tap_setting_button_for_cancel);
            l = new CancelClickListener(this, product, result);
            callback = new CancelBackCallback(this);
            detail.append("\n").append(product.getThresholdName());
            break;
        case 2: // 適用申込
            title = getString(R.string.speed_limit_setting_title_apply);
            message = getString(R.string.tap_setting_button_for_apply);
            l = new ApplyClickListener(this, product, result);
            callback = new ApplyBackCallback(this);
            detail.append("\n").append(product.getThresholdName());
            break;
        // An unknown status leaves the message, listener and callback null, so no buttons are
        // added.
        default:
            break;
        }

        setMessage(message);
        setDetail(detail.toString());
        if (l != null) {
            addActionButton(getString(R.string.setting), l);
        }
        if (callback != null) {
            addCallbackButton(getString(R.string.back), callback);
        }
        // Called even when callback is null.
        setBackCallback(callback);
    }

    @Override
    protected void onDestroy() {
        // Only clears the shared reference; a still-running task is not cancelled here.
        activeTask = null;
        super.onDestroy();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
        // 実行中の通信タスクをキャンセルする
        if (activeTask != null) {
            // cancel(true) allows the running task's thread to be interrupted.
            activeTask.cancel(true);
            activeTask = null;
            showProgress(false);
        }
    }

}
