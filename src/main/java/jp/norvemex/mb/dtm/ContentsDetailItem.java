package jp.norvemex.mb.dtm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

/**
 * A "detail" entry of the contents JSON: the announcements of its "contents" array, one shown at a
 * time, and the label of the button back to the list (more_label).
 */
public class ContentsDetailItem extends ContentsItem {
    private ArrayList<Announcement> details = new ArrayList<>();
    private String moreLabel;

    ContentsDetailItem(JSONObject item, String contentId) {
        super(item, contentId, ItemType.DETAIL);
        JSONArray array = item.optJSONArray("contents");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    details.add(new Announcement(o));
                }
            }
        }
        moreLabel = AppUtils.getOptionalString(item, "more_label");
    }

    public Announcement getDetail(int index) {
        return index >= 0 && index < details.size() ? details.get(index) : null;
    }

    public String getMoreLabel() {
        return moreLabel;
    }
}
