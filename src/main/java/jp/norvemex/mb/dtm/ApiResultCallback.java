/*
 * Handles the server's reply to a speed-limit request sent from the confirm screen. The progress
 * dialog is hidden first on every path. A reply that is not JSON, and every non-string callback,
 * ends in the screen's generic notice.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.ProductEntry;
import jp.norvemex.mb.util.RequestCallback;

/**
 * The reply to a speed-limit reserve, cancel or apply request: resultCode "0" closes the confirm
 * screen with RESULT_OK; otherwise the error code's message is shown.
 */
class ApiResultCallback implements RequestCallback {
    private final SpeedLimitConfirmActivity activity;
    private final String status;
    private final ProductEntry product;

    ApiResultCallback(SpeedLimitConfirmActivity activity, String status, ProductEntry product) {
        this.activity = activity;
        this.status = status;
        this.product = product;
    }

    @Override
    public void onResult(String result) {
        activity.showProgress(false);
        try {
            JSONObject json = new JSONObject(result);
            // getString throws JSONException when resultCode is missing. Such a reply lands in the
            // catch and shows the notice, not the error dialog.
            if ("0".equals(json.getString("resultCode"))) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                // A missing errorCode falls back to "999", which goes through the same resource
                // lookup as any other code. The only button is OK, which runs NoticeClickListener.
                activity.showMessageDialog(null,
                        ErrorMessageResolver.getErrorMessage(activity.getApplicationContext(), json.optString("errorCode", "999")),
                        null, activity.getString(R.string.ok), null, new NoticeClickListener(activity));
            }
        } catch (JSONException e) {
            activity.showNotice();
        }
    }

    /**
     * This path and onError both skip parsing and only show the notice.
     */
    @Override
    public void onResult(String resultCode, boolean tokenRefreshed) {
        activity.showProgress(false);
        activity.showNotice();
    }

    @Override
    public void onError(String errorMessage) {
        activity.showProgress(false);
        activity.showNotice();
    }
}
