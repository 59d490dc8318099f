package jp.norvemex.mb.util;

/**
 * One link of the DTM top menu: title, description, URL and its bar and icon art.
 */
public class TopMenuItem {
    public final String title;
    public final String detail;
    public final String url;
    public final int barResId;
    public final int iconResId;
    public final Boolean selected;

    public TopMenuItem(String title, String detail, String url, int barResId, int iconResId, Boolean selected) {
        this.title = title;
        this.detail = detail;
        this.url = url;
        this.barResId = barResId;
        this.iconResId = iconResId;
        this.selected = selected;
    }
}
