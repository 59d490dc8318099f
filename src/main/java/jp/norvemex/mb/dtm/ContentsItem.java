/*
 * Parses one contents entry from JSON. parseItem reads the entry's "type" and picks a subclass.
 * Each subclass constructor first runs the shared constructor here, which keeps the title and
 * copies the "extras" object into a string map.
 */
package jp.norvemex.mb.dtm;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class ContentsItem {
    private ItemType type;
    private String contentId;
    private String title;
    public HashMap<String, String> extras;

    public ContentsItem(JSONObject item, String contentId, ItemType type) {
        this.contentId = contentId;
        this.type = type;

        // optString without a fallback gives an empty string when "title" is missing, so getTitle
        // does not return null for a missing title.
        title = item.optString("title");

        // extra項目取得
        extras = new HashMap<>();
        JSONObject ex = item.optJSONObject("extras");
        if (ex != null) {
            Iterator<String> keys = ex.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // JSON null values are skipped, so the map only holds keys that carry a real
                // value.
                if (ex.isNull(key)) {
                    continue;
                }
                extras.put(key, ex.optString(key, null));
            }
        }
    }

    public static ContentsItem parseItem(JSONObject item, String contentId) {
        ItemType type = ItemType.UNKNOWN;
        String typeStr = item.optString("type");
        try {
            // A missing "type" gives an empty string, which valueOf rejects like any unknown name.
            // In both cases the type stays UNKNOWN.
            type = ItemType.valueOf(typeStr.toUpperCase());
        } catch (Exception ignored) {
        }

        ContentsItem contentsItem = null;
        // UNKNOWN has no case here, so the method returns null for missing or unknown types, and
        // callers must check for that.
        switch (type) {
            case LIST:
                contentsItem = new ContentsListItem(item, contentId);
                break;
            case DETAIL:
                contentsItem = new ContentsDetailItem(item, contentId);
                break;
        }
        return contentsItem;
    }

    public String getTitle() {
        return title;
    }

    public enum ItemType {
        UNKNOWN,
        LIST,
        DETAIL,
    }
}
