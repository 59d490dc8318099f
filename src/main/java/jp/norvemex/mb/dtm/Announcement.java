/*
 * Builds one announcement entry from a JSON object. Text, image and price fields are copied as
 * read, the four link fields are reduced to a single target with a numeric type, and optional
 * analytics values are pulled from a nested object. Only display and target values have getters;
 * the link fields serve only to choose the target.
 */
package jp.norvemex.mb.dtm;

import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

/**
 * <p>お知らせの表示情報クラス</p>
 *
 */
public class Announcement {
    private CharSequence title;
    private CharSequence detail;
    private String icon;
    private String image;
    private String linkContents;
    private String linkUrl;
    private String linkMarket;
    private String linkApp;
    private String price;
    private String linkText;

    /**
     * Single destination chosen by resolveTarget from the four link fields; null when none of them
     * is set.
     */
    private String target;
    // リンク先の種別 0:なし 1:コンテンツ 2:URL 3:マーケット 4:アプリ
    private int targetType;

    /**
     * These stay null unless analytics_key is present, and the three event fields also need its
     * nested contents object.
     */
    private String analyticsType;
    private String eventCategory;
    private String eventAction;
    private String eventLabel;

    public Announcement(JSONObject aJson) {
        title = AppUtils.getOptionalString(aJson, "title");
        detail = AppUtils.getOptionalString(aJson, "detail");
        icon = AppUtils.getOptionalString(aJson, "icon");
        image = AppUtils.getOptionalString(aJson, "image");
        linkContents = AppUtils.getOptionalString(aJson, "link_contents");
        linkUrl = AppUtils.getOptionalString(aJson, "link_url");
        linkMarket = AppUtils.getOptionalString(aJson, "link_market");
        linkApp = AppUtils.getOptionalString(aJson, "link_app");
        price = AppUtils.getOptionalString(aJson, "price");
        linkText = AppUtils.getOptionalString(aJson, "link_text");

        // Must run after the link fields are read, because it inspects them to set target and
        // targetType.
        resolveTarget();

        JSONObject analyticsKey = aJson.optJSONObject("analytics_key");
        if (analyticsKey != null) {
            // optString with a null fallback leaves the field null when the key is missing,
            // instead of substituting an empty string.
            analyticsType = analyticsKey.optString("type", null);
            JSONObject contents = analyticsKey.optJSONObject("contents");
            if (contents != null) {
                eventCategory = contents.optString("event_category", null);
                eventAction = contents.optString("event_action", null);
                eventLabel = contents.optString("event_label", null);
            }
        }
    }

    /**
     * Picks the first non-null link in the order app, contents, URL, market, which differs from
     * the numeric type order. For example, JSON with both link_url and link_app gives target =
     * linkApp and targetType 4, and JSON with none of the four gives a null target and type 0.
     */
    private void resolveTarget() {
        if (linkApp != null) {
            target = linkApp;
            targetType = 4;
        }
        else if (linkContents != null) {
            target = linkContents;
            targetType = 1;
        }
        else if (linkUrl != null) {
            target = linkUrl;
            targetType = 2;
        }
        else if (linkMarket != null) {
            target = linkMarket;
            targetType = 3;
        }
        else {
            target = null;
            targetType = 0;
        }
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDetail() {
        return detail;
    }

    public String getPrice() {
        return price;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getTarget() {
        return target;
    }

    public int getTargetType() {
        return targetType;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }
}
/* end of class Announcement */
