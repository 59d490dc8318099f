package jp.norvemex.mb.dtm;

import org.json.JSONObject;

/**
 * A "detail" entry of the contents JSON; it holds only what ContentsItem parses.
 */
public class ContentsDetailItem extends ContentsItem {

    ContentsDetailItem(JSONObject item, String contentId) {
        super(item, contentId, ItemType.DETAIL);
    }
}
