/*
 * Builds a list-type contents item. After the shared constructor has set the title and extras, it
 * turns each object in the "contents" array into an Announcement. It then reads the list type, the
 * paging API, the priority flag and the base URL from the same JSON object.
 */
package jp.norvemex.mb.dtm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

@SuppressWarnings("FieldCanBeLocal")
public class ContentsListItem extends ContentsItem {

    final int defaultListType = 7;
    private ArrayList<Announcement> contents;
    private int listType;
    private String pagerApi;
    private boolean priorityExists;
    private String baseUrl;

    ContentsListItem(JSONObject item, String contentId) {
        super(item, contentId, ItemType.LIST);

        contents = new ArrayList<>();
        JSONArray contentArray = item.optJSONArray("contents");
        if (contentArray != null) {
            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject contentObj = contentArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the contents list can be
                // shorter than the array.
                if (contentObj != null) {
                    contents.add(new Announcement(contentObj));
                }
            }
        }
        // When "list_type" is absent, the default of 7 is used.
        listType = item.optInt("list_type", defaultListType);

        pagerApi = AppUtils.getJsonString(item, "pager_api", null, false);
        priorityExists = item.optBoolean("priority_exists", false);
        // The base URL is read through the same helper that MenuCell uses for its optional text
        // fields.
        baseUrl = AppUtils.getOptionalString(item, "base_url");
    }

    public ArrayList<Announcement> getContents() {
        return contents;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The next page of the list, read from pager_api. */
    public String getMoreUrl() {
        return pagerApi;
    }
}
