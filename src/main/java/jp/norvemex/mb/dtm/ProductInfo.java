/*
 * Copies seven text fields from one server JSON entry into private fields, and nothing in the
 * class reads them back.
 */
package jp.norvemex.mb.dtm;

import org.json.JSONObject;

/**
 * サーバーからのレスポンスの１エントリに対応するクラス。
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class ProductInfo {
    private String title;
    private String detail;
    private String image;
    private String linkUrl;
    private String linkTitle;
    private String categoryUrl;
    private String price;

    /**
     * サーバーからのレスポンスオブジェクトを処理する。
     *
     * @param contentObject サーバーからのレスポンスオブジェクト
     */
    public ProductInfo(JSONObject contentObject) {
        // title becomes an empty string when absent, while each of the other fields falls back to
        // null.
        title = contentObject.optString("title");
        detail = contentObject.optString("detail", null);
        image = contentObject.optString("image", null);
        linkUrl = contentObject.optString("link_url", null);
        linkTitle = contentObject.optString("link_title", null);
        categoryUrl = contentObject.optString("category_url", null);
        price = contentObject.optString("price", null);
    }
}
