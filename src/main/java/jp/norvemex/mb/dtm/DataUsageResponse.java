/*
 * Parses a data-usage server reply string into plain fields that the getters expose. The
 * constructor branches on resultCode. Codes "0" and "2" fill the traffic figures, model details
 * and product list from the first customerTrafficList entry, and codes "1" and "2" fill the error
 * code and message. A reply with no resultCode keeps only resultStatus and statusCode. Fields
 * outside the branch taken stay null or zero, and getErrorMessage later maps the stored error code
 * to a localized string.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.mb.util.ProductEntry;

/**
 * サーバーのレスポンスを処理するクラス
 */
class DataUsageResponse {
    private int status;
    private float useData, maxData;
    private int usePercent, reservePercent;
    private String orderThreshold;
    private String resultCode, errorCode, errorMsg;
    private String encryptionItem;
    private String msn;
    private String statusCode;
    private String resultStatus;
    private String userName;
    private Date modelDate;
    private String modelType;
    private ArrayList<ProductEntry> products;

    DataUsageResponse(String responseString) throws JSONException {
        JSONObject response = new JSONObject(responseString);

        if (response.has("resultCode")) {
            resultCode = response.getString("resultCode");
            // Code "2" enters both this block and the error block below, so one reply can carry
            // traffic data and an error at the same time.
            if (resultCode.equals("0") || resultCode.equals("2")) {
                // Only the first entry of customerTrafficList is read. An empty array makes
                // getJSONObject(0) throw JSONException out of the constructor.
                JSONObject productInfo = response.getJSONArray("customerTrafficList").getJSONObject(0);

                // Numeric fields arrive as JSON strings and are parsed here. A non-numeric value
                // therefore throws NumberFormatException from the constructor rather than
                // JSONException.
                status = Integer.parseInt(productInfo.getString("status"));

                /* データ容量 */
                useData = Float.parseFloat(productInfo.getString("useData"));
                maxData = Float.parseFloat(productInfo.getString("maxData"));

                usePercent = Integer.parseInt(productInfo.getString("usePercent"));
                reservePercent = Integer.parseInt(productInfo.getString("reservePercent"));
                // Unlike the required getString fields around it, this one gives an empty string
                // when "orderThreshoNm" is missing.
                orderThreshold = productInfo.optString("orderThreshoNm");

                encryptionItem = productInfo.getString("encryptionItem");

                msn = productInfo.getString("msn");

                if (productInfo.has("modelName")) {
                    if (!productInfo.isNull("modelName")) {
                        // 「|」区切りの2番目が日付、3番目が種別
                        String[] date = productInfo.getString("modelName").split("\\|");
                        // With fewer than three parts, modelDate and modelType both stay null. For
                        // "a|b|c", date[1] is "b" and date[2] is "c".
                        if (date.length >= 3) {
                            modelDate = AppUtils.parseDateString(date[1]);
                            modelType = date[2];
                        }
                    }
                }

                products = new ArrayList<>();
                JSONArray thresholdJSArray = productInfo.getJSONArray("productList");
                for (int i = 0; i < thresholdJSArray.length(); i++) {
                    // Each productList entry must hold all four keys. dispOrder is parsed to an
                    // int, and the list keeps the array order.
                    ProductEntry product = new ProductEntry(
                            thresholdJSArray.getJSONObject(i).getString("productId"),
                            thresholdJSArray.getJSONObject(i).getString("amount"),
                            thresholdJSArray.getJSONObject(i).getString("threshoNm"),
                            Integer.parseInt(thresholdJSArray.getJSONObject(i).getString("dispOrder"))
                    );
                    products.add(product);
                    AppLogger.debug("productId: " + product.getProductId() + ", amount: " + product.getAmount() + ", threshoNm: \"" + product.getThresholdName() + "\", dispOrder: " + product.getDispOrder());
                }
                userName = productInfo.getString("userName");
            }

            // Code "1" reaches only this block, so its traffic fields keep their default zero and
            // null values.
            if (resultCode.equals("2") || resultCode.equals("1")) {
                errorCode = response.getString("errorCode");
                errorMsg = response.getString("errorMsg");
            }
        } else {
            resultStatus = response.getString("resultStatus");
            statusCode = response.getString("statusCode");
        }
    }

    public String getResultCode() {
        return resultCode;
    }

    /**
     * Codes "001" and "003" to "007" share the system message, and "002" gets the contract
     * message; both are formatted with the code. Anything else, including a null code, gets the
     * generic message without a code.
     */
    public String getErrorMessage(Context context) {
        String errorCode = getErrorCode();
        String baseMessage;
        if ("001".equals(errorCode) || "003".equals(errorCode) || "004".equals(errorCode) ||
                "005".equals(errorCode) || "006".equals(errorCode) || "007".equals(errorCode)) {
            baseMessage = context.getString(R.string.data_usage_reservation_failed_system, errorCode);
        } else if ("002".equals(errorCode)) {
            baseMessage = context.getString(R.string.data_usage_reservation_failed_contract, errorCode);
        } else {
            // それ以外のエラーメッセージ
            baseMessage = context.getString(R.string.data_usage_reservation_failed_other);
        }
        return baseMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getStatus() {
        return status;
    }

    public float getUseData() {
        return useData;
    }

    public float getMaxData() {
        return maxData;
    }

    public int getUsePercent() {
        return usePercent;
    }

    public String getOrderThreshold() {
        return orderThreshold;
    }

    public ArrayList<ProductEntry> getProducts() {
        return products;
    }

    public String getEncryptionItem() {
        return encryptionItem;
    }

    public String getMsn() {
        return msn;
    }

    public String getStatusCode() {
        return statusCode;
    }

    Date getModelDate() {
        return modelDate;
    }

    boolean hasModelType() {
        // Returns false for a null type and for "0", and true for any other value.
        return modelType != null && !"0".equals(modelType);
    }

    boolean isModelType2() {
        return "2".equals(this.modelType);
    }

    String getModelType() {
        return modelType;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The traffic reply carries no charge setting, so the charge-setting menu stays off after it.
     */
    String getChargeSetting() {
        return null;
    }
}
