/*
 * Handles the confirm screen's setting button. It asks SpeedLimitConfirmActivity to send a request
 * to the speed-limit reserve URL, carrying the product and result it was constructed with.
 */
package jp.norvemex.mb.dtm;

import android.view.View;

import jp.norvemex.mb.util.ProductEntry;
import jp.norvemex.mb.util.Util;

/**
 * The setting button of the speed-limit confirm screen: sends the "reserve" request.
 */
class ReserveClickListener implements View.OnClickListener {
    private final SpeedLimitConfirmActivity activity;
    private final ProductEntry product;
    private final String result;

    ReserveClickListener(SpeedLimitConfirmActivity activity, ProductEntry product, String result) {
        this.activity = activity;
        this.product = product;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        // The URL comes from Util.getSpeedLimitReserveApiUrl, and the literal "reserve" is passed
        // with the product and result.
        activity.requestSpeedLimit(Util.getSpeedLimitReserveApiUrl(activity.getApplicationContext()), "reserve", product, result);
    }
}
