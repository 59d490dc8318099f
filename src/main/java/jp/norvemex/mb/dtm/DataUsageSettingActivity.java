/*
 * Offers data-usage products to apply for or reserve, and all of its data comes from a speed-limit
 * API result saved as JSON in the default SharedPreferences. onCreate, trackScreenView and
 * applyProduct each reload and parse that saved JSON into a DataUsageResponse, and each skips its
 * work when nothing is saved or parsing fails. onCreate lists the products in display order with
 * the first row preselected, and it sets the button text and confirmation title from getStatus().
 * Confirming a row calls applyProduct, which posts the saved encryptionItem and msn with the
 * product id through HttpPostTask. It then shows a result dialog whose OK finishes the activity.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.mb.util.HttpPostTask;
import jp.norvemex.mb.util.ProductEntry;
import jp.norvemex.mb.util.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申込画面
 */
public class DataUsageSettingActivity extends DataUsageBaseActivity {

    /** プログレスダイアログ */
    ProgressDialog progressDialog;

    /** 申込処理 */
    HttpPostTask applyTask;

    /**
     * 速度制限API の実行結果を取得
     *
     * @return アプリケーションが保存している呼び出し結果のJSONテキスト
     */
    private String loadSpeedLimitResult() {

        // Returns null when the key was never written, and every caller treats null the same as
        // unparsable JSON.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String json = prefs.getString("speed_limit_api_result", null);
        return json;
    }

    /**
     * Reuses the saved result rather than taking a response as a parameter, so the msn,
     * encryptionItem and status sent are whatever was last stored under the preference key.
     */
    private void applyProduct(String productId) {

        // すでに動いてれば処理しない
        if (applyTask != null && applyTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A second confirmation while a request runs returns here, so the running task and its
            // progress dialog are not replaced.
            return;
        }

        // ProgressDialog setup
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.data_usage_reservation_applying));
        // The dialog can't be dismissed by the user, so it stays up until onResult or onError
        // dismisses it.
        progressDialog.setCancelable(false);

        applyTask = new HttpPostTask(this, new RequestCallback() {
            @Override
            public void onResult(String json) {
                progressDialog.dismiss();
                progressDialog = null;

                AlertDialog.Builder builder = new AlertDialog.Builder(DataUsageSettingActivity.this);
                builder.setCancelable(false);

                // If parsing fails, response stays null and the reply falls through to the generic
                // failure branch below.
                DataUsageResponse response = null;
                try {
                    response = new DataUsageResponse(json);
                } catch (JSONException ignored) {
                    // try-catch は parse 失敗のため
                }

                // "0" 以外はエラーとして処理
                if (response != null && "0".equals(response.getResultCode())) {
                    // The order threshold from the reply fills the placeholder in the success
                    // message.
                    String amount = response.getOrderThreshold();
                    String title;
                    String message;
                    String ga_message;
                    // getStatus() == 1 selects the reservation-complete texts. Any other value selects the
                    // purchase-complete texts.
                    if (response.getStatus() == 1) {
                        title = getString(R.string.data_usage_reservation_succeeded_title);
                        message = getString(R.string.data_usage_reservation_succeeded, amount);
                        ga_message = "データ通信量予約完了";
                    } else {
                        title = getString(R.string.data_usage_purchase_succeeded_title);
                        message = getString(R.string.data_usage_purchase_succeeded, amount);
                        ga_message = "データ通信量追加完了";
                    }

                    // The analytics action text tells the reservation and addition outcomes apart
                    // under one category.
                    AppUtils.sendGaEvent(getApplication(), "データ通信量申込", ga_message);

                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {

                    String message;
                    String title;
                    if (response != null) {
                        // 何かしらレスポンスがある場合
                        String errorCode = response.getErrorCode();
                        // With an error code, both the message and the title are derived from it;
                        // without one, the response supplies its own message and the title is the
                        // generic failure title.
                        if (errorCode != null) {
                            message = buildErrorMessage(errorCode, true);
                            title = getErrorTitle(errorCode);
                        } else {
                            // エラーコードが無い場合
                            message = response.getErrorMessage(getApplicationContext());
                            title = getString(R.string.data_usage_reservation_failed_title);
                        }
                    } else {
                        // レスポンスがおかしい場合
                        message = getString(R.string.data_usage_reservation_failed_other);
                        title = getString(R.string.data_usage_reservation_failed_title);
                    }
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    // Only failed replies are logged, as raw JSON at debug level.
                    AppLogger.debug(json);
                }

                // Success and failure both end in this one dialog, and its OK button finishes the
                // activity in either case.
                builder.show();

                // The raw reply is passed to saveSpeedLimitResult after the dialog is shown,
                // whether it succeeded, failed or did not parse.
                saveSpeedLimitResult(json);

            }

            @Override
            public void onResult(String json, boolean isRedirect) {
                // A redirected result goes only to showErrorDialog, with the raw JSON.
                showErrorDialog(json);
            }

            @Override
            public void onError(String errorMessage) {
                // The error text from the task is not shown, and the user sees the generic failure
                // message.
                progressDialog.dismiss();
                progressDialog = null;

                AlertDialog.Builder builder = new AlertDialog.Builder(DataUsageSettingActivity.this);
                builder.setMessage(R.string.data_usage_reservation_failed_other)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                builder.show();
            }
        });


        // 保存済みの速度制限API結果を元に申込
        String json = loadSpeedLimitResult();
        // With no saved result or unparsable JSON, the progress dialog is never shown and the task
        // is never executed, so the running-task guard above won't block a later attempt.
        DataUsageResponse response = null;
        if (json != null) {
            try {
                response = new DataUsageResponse(json);
            } catch (JSONException ignored) {
                // try-catch は parse 失敗のため
            }
        }

        if (response != null) {
            progressDialog.show();

            // The common request body comes from buildPostJson. The saved encryptionItem replaces
            // any existing value, and productId and msn are added.
            JSONObject postJson = AppUtils.buildPostJson(getApplicationContext(), true);
            String apiUrl = AppUtils.getSpeedLimitReserveApiUrl(getApplicationContext());
            // A JSONException thrown while filling the body is swallowed, and the request is still
            // sent with the fields added before it.
            try {
                // The reserve API is the default; getStatus() == 2 switches to the apply API.
                if (response.getStatus() == 2) {
                    apiUrl = AppUtils.getSpeedLimitApplyApiUrl(getApplicationContext());
                }
                String val = response.getEncryptionItem();
                postJson.remove("encryptionItem");
                postJson.put("encryptionItem", val);

                postJson.put("productId", productId);
                postJson.put("msn", response.getMsn());
            } catch (JSONException ignored) {
                // try-catch は parse 失敗のため
            }
            // The thread-pool executor runs this task alongside other AsyncTasks instead of
            // queuing it behind them. The first parameter is the URL and the second is the JSON
            // body.
            applyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrl, postJson.toString());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_usage_setting);
        findViewById(R.id.toolBar).setBackgroundColor(ContextCompat.getColor(this, R.color.data_usage_head));
        setTitle(R.string.data_usage_addition_title);
        enableHomeUp();

        String json = loadSpeedLimitResult();
        DataUsageResponse response = null;
        if (json != null) {
            try {
                response = new DataUsageResponse(json);
            } catch (JSONException ignored) {
                // try-catch は parse 失敗のため
            }
        }

        // Without a parsable saved result, the list stays empty and the apply button gets no
        // listener.
        if (response != null) {

            // 商品リスト
            ArrayList<ProductEntry> products = response.getProducts();
            // Sorts the product list in place by ascending display order.
            Collections.sort(products, new ProductComparator());

            final ProductAdapter productAdapter = new ProductAdapter(
                    this,
                    R.layout.part_radio_button_list_row,
                    products
            );

            final ListView listView = (ListView) findViewById(R.id.productList);
            listView.setAdapter(productAdapter);
            // Preselecting row 0 gives the apply button a checked position before the user touches
            // the list.
            listView.setItemChecked(0, true);

            // 行数分の高さより大きい場合はリストを縮めてスペーサーを表示
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this run once, after the first layout has
                    // given the list its height.
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int listViewHeight = listView.getHeight();
                    // For example, 3 rows at a 48 px row height give 144 px. If the weighted list
                    // got 400 px, its weight becomes 0, its height 144, and the spacer is shown.
                    float desiredHeight = listView.getCount() * getResources().getDimension(R.dimen.data_usage_product_list_row_height);
                    if (listViewHeight > desiredHeight) {
                        LinearLayout.LayoutParams listLayoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
                        listLayoutParams.weight = 0;
                        listLayoutParams.height = Math.round(desiredHeight);
                        findViewById(R.id.spacer).setVisibility(View.VISIBLE);
                    }
                }
            });

            // 予約申込の場合だけ、注意文のある枠を表示する
            Button applyButton = (Button) findViewById(R.id.applyButton);

            // Status values are checked differently per path: here 0 means reservation,
            // applyProduct uses the apply URL only for 2, and the result dialog treats 1 as
            // reservation-complete.
            final String confirmTitle;
            // getStatus() == 0 means reservation: the notice is shown and the reservation texts are used.
            // Any other value uses the purchase texts.
            if (response.getStatus() == 0) {
                findViewById(R.id.reservation_notice).setVisibility(View.VISIBLE);
                applyButton.setText(R.string.data_usage_apply_reservation);
                confirmTitle = getString(R.string.data_usage_reservation_confirmation_title);
            } else {
                applyButton.setText(R.string.data_usage_apply_charge);
                confirmTitle = getString(R.string.data_usage_purchase_confirmation_title);
            }

            applyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ListView listView = (ListView) findViewById(R.id.productList);
                    int position = listView.getCheckedItemPosition();
                    // getCheckedItemPosition returns -1 when no row is checked, which gives a null
                    // item, and the tap then does nothing.
                    final ProductEntry item = position >= 0 && position < listView.getCount()
                            ? (ProductEntry) listView.getAdapter().getItem(position) : null;

                    if (item != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataUsageSettingActivity.this);
                        builder.setTitle(confirmTitle)
                                .setMessage(getString(R.string.data_usage_reservation_confirm, item.getThresholdName()))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The product id is taken from the row checked when the
                                        // button was tapped, not when OK is pressed.
                                        applyProduct(item.getProductId());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null);

                        builder.show();
                    }

                }
            });
        }

    }

    /**
     * Screen name follows getStatus(): 0 is reservation, anything else is purchase. The device model goes
     * in a custom dimension. Nothing is sent without a saved result.
     */
    @Override
    protected void trackScreenView() {
        String json = loadSpeedLimitResult();
        DataUsageResponse response = null;
        if (json != null) {
            try {
                response = new DataUsageResponse(json);
            } catch (JSONException ignored) {
                // try-catch は parse 失敗のため
            }
        }

        if (response != null) {
            String screenName;
            if (response.getStatus() == 0) {
                screenName = getString(R.string.DataUsageSettingActivity_reservation);
            } else {
                screenName = getString(R.string.DataUsageSettingActivity_purchase);
            }

            // The cast requires the application object to be a ZoneApplication. The custom
            // dimension index comes from an integer resource.
            Tracker t = ((ZoneApplication) getApplication()).getTracker();
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(getResources().getInteger(R.integer.zone_ga_custom_dimension_build_model), AppUtils.getDeviceModel(this))
                    .build());
        }
    }

    /**
     * ProductEntry(優先順) でのソート用クラス
     */
    class ProductComparator implements Comparator {
        /**
         * Comparing with < and > keeps the sign right even for extreme values, where subtracting
         * could overflow (Integer.MIN_VALUE minus 1). Equal orders return 0, and since
         * Collections.sort is stable, ties keep the order from getProducts.
         */
        public int compareByRank(ProductEntry item0, ProductEntry item1) {
            int i0 = item0.getDispOrder();
            int i1 = item1.getDispOrder();
            return i0 < i1 ? -1 : i0 > i1 ? 1 : 0;
        }

        @Override
        public int compare(Object o0, Object o1) {
            // Raw Comparator: a non-ProductEntry element throws ClassCastException.
            return compareByRank((ProductEntry) o0, (ProductEntry) o1);
        }
    }

    /**
     * Shows each ProductEntry's threshold name in the text view of one row layout. It uses the
     * activity's inflater and recycles rows the ListView passes back.
     */
    class ProductAdapter extends ArrayAdapter<ProductEntry> {
        int layoutRes;
        LayoutInflater inflater;

        ProductAdapter(Context context, int resource, List<ProductEntry> objects) {
            super(context, resource, objects);
            layoutRes = resource;
            inflater = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Passing the parent applies its layout params, and attachToRoot is false because
                // the ListView attaches the row itself.
                convertView = inflater.inflate(layoutRes, parent, false);
            }

            ProductEntry item = getItem(position);
            // A null item leaves a recycled row showing its previous text.
            if (item != null) {
                ((TextView) convertView.findViewById(R.id.text)).setText(item.getThresholdName());
            }

            return convertView;
        }
    }

}
