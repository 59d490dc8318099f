/*
 * Opens SpeedLimitConfirmActivity for a result, with request code 0. The earlier API result goes
 * under the extra "result" and the product under "ProductListValues". The confirm screen's outcome
 * comes back to the starting activity's onActivityResult.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.norvemex.mb.util.ProductEntry;

/**
 * The cancel button of the speed-limit setting screen: confirms cancelling the reserved product.
 */
class CancelReserveClickListener implements View.OnClickListener {
    private final Activity activity;
    private final ProductEntry product;
    private final String result;

    CancelReserveClickListener(Activity activity, ProductEntry product, String result) {
        this.activity = activity;
        this.product = product;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SpeedLimitConfirmActivity.class);
        intent.putExtra("result", result);
        intent.putExtra("ProductListValues", product);
        activity.startActivityForResult(intent, 0);
    }
}
