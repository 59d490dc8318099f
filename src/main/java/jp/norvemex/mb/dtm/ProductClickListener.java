/*
 * Starts SpeedLimitConfirmActivity for a result when a product button is tapped. It passes along
 * the given result string and the ProductEntry held in the button's tag.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import jp.norvemex.mb.util.ProductEntry;

/**
 * A product button of the speed-limit setting screen: confirms the product held in its tag.
 */
class ProductClickListener implements android.view.View.OnClickListener {
    private final Activity activity;
    private final Button button;
    private final String result;

    ProductClickListener(Activity activity, Button button, String result) {
        this.activity = activity;
        this.button = button;
        this.result = result;
    }

    @Override
    public void onClick(android.view.View v) {
        Intent intent = new Intent(activity, SpeedLimitConfirmActivity.class);
        intent.putExtra("result", result);
        // The tag must be a ProductEntry, otherwise the cast throws.
        intent.putExtra("ProductListValues", (ProductEntry) button.getTag());
        // Started with request code 0, so the result returns to this activity's onActivityResult.
        activity.startActivityForResult(intent, 0);
    }
}
