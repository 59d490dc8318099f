/*
 * Parses one menu cell from JSON into display settings, link targets, icon lists and analytics
 * keys. The constructor first reads "type" and "view_type", then the plain fields and links, and
 * only afterwards fills in defaults. That order matters because inferring the action type needs
 * linkCategory, linkUri and linkPackage to be set already. Unknown enum names are treated the same
 * as absent ones.
 */
package jp.norvemex.mb.dtm;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

public class MenuCell {
    public enum ActionType {
        DEFAULT,
        CONTENTS,
        LINK_CATEGORY,
        LINK_WEB,
        LINK_APP,
        DTM_TOP_ACTIVITY,
        SPEED_LIMIT_STATE_ACTIVITY,
        CONTENTS_DETAIL,
        LINK_INNER_WEB,
        LAUNCH_MANUAL,
        LINK_REQUIRED_SSO_LOGIN
    }

    public enum ViewType {
        DEFAULT,
        BANNER,
        AD_BANNER,
        EMBEDDED_LIST,
        BUTTON,
        SPEED_LIMIT,
        ICON_BANNER,
        VIDEO_AD,
        WEBVIEW,
        FEE_BUTTON,
        MR_WEBVIEW,
    }

    private ViewType viewType = null;

    private String text;
    private String textColor;
    private String detail;
    private String detailColor;

    private int colspan;
    private float rowspan;

    private String image;
    private int linkCategory;
    private String linkContents;
    private String embedList;
    private String buttonType;
    private String icon;
    private boolean disabled;
    private boolean closingPrice;

    private String primeVideoList;
    private String nonpVideoList;

    private ArrayList<String> icons;
    private ArrayList<String> iconLists;

    private Uri linkUri;
    private String linkPackage;
    private Uri fallbackUri;

    private ActionType actionType = null;

    // アナリティクス
    private String analyticsType;
    private String eventCategory;
    private String eventAction;
    private String eventLabel;

    public MenuCell(JSONObject cell) {
        String s;

        s = cell.optString("type", null);
        if (s != null) {
            try {
                // A name that matches no ActionType after upper-casing leaves actionType null, and
                // the inference near the end of the constructor then replaces it.
                actionType = ActionType.valueOf(s.toUpperCase());
            } catch (Exception e) {
                actionType = null;
            }
        }

        s = cell.optString("view_type", null);
        if (s != null) {
            try {
                viewType = ViewType.valueOf(s.toUpperCase());
            } catch (Exception e) {
                viewType = null;
            }
        }

        text = AppUtils.getOptionalString(cell, "text");
        textColor = AppUtils.getOptionalString(cell, "text_color");
        detail = AppUtils.getOptionalString(cell, "detail");
        detailColor = AppUtils.getOptionalString(cell, "detail_color");

        // colspan defaults to 1 and rowspan to 1.0. rowspan is kept as a float, so a fractional
        // height such as 0.5 passes through unchanged.
        colspan = cell.optInt("colspan", 1);
        rowspan = (float) cell.optDouble("rowspan", 1.0);

        image = AppUtils.getOptionalString(cell, "image");
        linkCategory = cell.optInt("link_category");
        linkContents = AppUtils.getOptionalString(cell, "link_contents");
        embedList = AppUtils.getOptionalString(cell, "embed_list");
        buttonType = AppUtils.getOptionalString(cell, "button_type");
        icon = AppUtils.getOptionalString(cell, "icon");
        disabled = cell.optBoolean("disabled", false);
        // closing_price defaults to true, while disabled defaults to false.
        closingPrice = cell.optBoolean("closing_price", true);

        primeVideoList = AppUtils.getOptionalString(cell, "prime_video_list");
        nonpVideoList = AppUtils.getOptionalString(cell, "nonp_video_list");

        String l = cell.optString("link_url", null);
        // An empty link_url counts as absent, so it can never lead to LINK_WEB below.
        if (l != null && !l.isEmpty()) {
            linkUri = Uri.parse(l);
        }

        JSONObject app = cell.optJSONObject("link_app");
        if (app != null) {
            linkPackage = app.optString("pkg_name", null);
        }

        try {
            // Any exception thrown while parsing leaves fallbackUri null.
            fallbackUri = Uri.parse(cell.optString("fallback_url", null));
        } catch (Exception ignored) {
        }

        JSONArray list = cell.optJSONArray("icons");
        // An absent array leaves icons null rather than an empty list, so callers of getIcons must
        // handle null. The same holds for iconLists below.
        if (list != null) {
            icons = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                String iconUrl = list.optString(i, null);
                if (iconUrl != null) {
                    icons.add(iconUrl);
                }
            }
        } else {
            icons = null;
        }

        JSONArray icon_list = cell.optJSONArray("icon_lists");
        if (icon_list != null) {
            iconLists = new ArrayList<>();
            for (int i = 0; i < icon_list.length(); i++) {
                String iconListsUrl = icon_list.optString(i, null);
                if (iconListsUrl != null) {
                    iconLists.add(iconListsUrl);
                }
            }
        } else {
            iconLists = null;
        }

        // An unknown or missing view_type both end up as DEFAULT here.
        if (viewType == null) {
            viewType = ViewType.DEFAULT;
        }

        // This runs only when "type" was missing or unknown, and the first match wins. A cell with
        // both a nonzero link_category and a link_url becomes LINK_CATEGORY. A cell with only
        // pkg_name under link_app becomes LINK_APP, and a cell with none of the three becomes
        // DEFAULT.
        if (actionType == null) {
            if (linkCategory != 0) {
                actionType = ActionType.LINK_CATEGORY;
            } else if (linkUri != null) {
                actionType = ActionType.LINK_WEB;
            } else if (linkPackage != null) {
                actionType = ActionType.LINK_APP;
            } else {
                actionType = ActionType.DEFAULT;
            }
        }

        JSONObject analyticsKey = cell.optJSONObject("analytics_key");
        if (analyticsKey != null) {
            analyticsType = analyticsKey.optString("type", null);

            // The event fields come only from analytics_key.contents. Without that object they
            // stay null, while analyticsType can still be set.
            JSONObject data = analyticsKey.optJSONObject("contents");
            if (data != null) {
                eventCategory = data.optString("event_category", null);
                eventAction = data.optString("event_action", null);
                eventLabel = data.optString("event_label", null);
            }
        }
    }

    public ViewType getViewType() {
        return viewType;
    }

    public String getImage() {
        return image;
    }

    public String getLinkContents() {
        return linkContents;
    }

    public String getEmbedList() {
        return embedList;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<String> getIcons() {
        return icons;
    }
}
