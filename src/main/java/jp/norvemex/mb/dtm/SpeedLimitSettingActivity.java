/*
 * Shows the traffic-limit setting screen that matches the status parsed from the "result" extra.
 * Status 0 (reserve) and 2 (apply) list one option button per product in the response. Status 1
 * shows the reserved threshold and adds a button to cancel the reservation. Every helper reads the
 * first customerTrafficList entry of the same JSON string, and each button listener also receives
 * the raw result. A back button is always added; an unmatched status leaves DefaultCallback in
 * place.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import jp.norvemex.mb.util.ProductEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信量設定で受信した状態(現在予約済みなのか、パケ止めメールなのか等)に応じた画面を表示します。
 *
 */
public class SpeedLimitSettingActivity extends ErrorMessageResolver {

    /**
     * Set per status and used in the analytics screen name.
     */
    private String title;

    /**
     * Adds one option button per productList entry of the first customerTrafficList entry. Each
     * button's tag holds its ProductEntry. A missing key stops the loop, and buttons already added
     * stay.
     */
    private void addProductButtons(String result) {

        try {
            JSONObject json = new JSONObject(result);
            // Path read: customerTrafficList[0].productList.
            JSONArray products = json.getJSONArray("customerTrafficList").getJSONObject(0).getJSONArray("productList");

            for (int i = 0; i < products.length(); ++i) {

                // A missing key, or a dispOrder that cannot be read as an int, throws
                // JSONException and ends the loop.
                ProductEntry item = new ProductEntry(
                        products.getJSONObject(i).getString("productId"),
                        products.getJSONObject(i).getString("amount"),
                        products.getJSONObject(i).getString("threshoNm"),
                        products.getJSONObject(i).getInt("dispOrder"));

                Button product = createButton(getApplicationContext());
                product.setGravity(Gravity.CENTER);
                // The label is the same threshoNm value stored in the ProductEntry tag.
                product.setText(products.getJSONObject(i).getString("threshoNm"));
                product.setTag(item);
                // The listener gets the button, whose tag holds the entry, and the full response,
                // so the next screen can reuse it.
                product.setOnClickListener(new ProductClickListener(this, product, result));
                addOptionButton(product);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns customerTrafficList[0].orderProductId, or null when the JSON cannot be read.
     */
    private String getOrderProductId(String result) {

        String productId = null;

        try {
            JSONObject json = new JSONObject(result);
            JSONArray product = json.getJSONArray("customerTrafficList");
            productId = product.getJSONObject(0).getString("orderProductId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return productId;
    }

    private void addCancelButton(String result) {

        // The amount is "" and the display order 0; the id and threshold may be null when their
        // keys are missing.
        ProductEntry product = new ProductEntry(getOrderProductId(result), "", getOrderThreshold(result), 0);

        Button cancelButton = createButton(getApplicationContext());
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setText(getString(R.string.cancel_reserve));
        cancelButton.setOnClickListener(new CancelReserveClickListener(this, product, result));
        addCommandButton(cancelButton);
    }

    private void addBackButton(ButtonCallback callback) {
        Button button = createButton(getApplicationContext());
        button.setText(getString(R.string.back));
        button.setOnClickListener(new BackClickListener(this, callback));
        addCommandButton(button);
    }

    /**
     * Returns customerTrafficList[0].orderThreshoNm, or null when parsing fails.
     */
    private String getOrderThreshold(String result) {
        String productId = null;

        try {
            JSONObject json = new JSONObject(result);
            JSONArray product = json.getJSONArray("customerTrafficList");
            productId = product.getJSONObject(0).getString("orderThreshoNm");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return productId;
    }

    @Override
    protected void sendScreenView() {
        // The screen name is sent only when a string resource named after the full class name
        // exists.
        final int resId = getResources().getIdentifier(getClass().getName(), "string", getPackageName());
        if (resId != 0) {
            final String label = getResources().getString(resId);
            EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", label + "_" + title).build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = null;
        StringBuilder detail = new StringBuilder(getString(R.string.traffic_data_additional_fee));
        // DefaultCallback stays for an unmatched status, so the back button always has a callback.
        ButtonCallback callback = new DefaultCallback(this);
        String result = getIntent().getStringExtra("result");

        switch (parseStatus(result)) {
        case 0:
            title = getString(R.string.speed_limit_setting_title_reserve);
            message = getString(R.string.reserve_if_traffic_is_over);
            addProductButtons(result);
            callback = new ReserveCallback(this);
            break;
        case 1:
            title = getString(R.string.speed_limit_setting_title_cancel);
            message = getString(R.string.confirm_reserve_plan);
            // If the threshold cannot be read, StringBuilder appends the text "null".
            detail.append("\n").append(getOrderThreshold(result));
            addCancelButton(result);
            callback = new CancelCallback(this);
            break;
        case 2:
            title = getString(R.string.speed_limit_setting_title_apply);
            message = getString(R.string.reserve_not_speed_down);
            addProductButtons(result);
            callback = new ApplyCallback(this);
            break;
        default:
            // An unmatched status leaves title and message null and adds only the back button.
            break;
        }

        setHeaderTitle(title);
        setMessage(message);
        setDetail(detail.toString());
        // Added after the status buttons, so it follows them in every case.
        addBackButton(callback);
        setBackCallback(callback);
    }

}
