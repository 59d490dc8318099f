/*
 * Parses a configuration JSON string into a group id white list, an item id black list and a list
 * of before/after Replacement pairs. Each is exposed as a fresh array.
 */
package jp.norvemex.mb.dtm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>このサービスの構成設定を提供する。</p>
 *
 */
public class ServiceConfig {
    private ArrayList<String> groupIdWhiteList;
    private ArrayList<String> itemIdBlackList;
    private ArrayList<Replacement> replacements;

    /**
     * 構成設定情報を生成する
     *
     * @param aJsonString {String} JSON文字列
     */
    public ServiceConfig(String aJsonString)throws JSONException {
        // Any missing key or wrong type propagates as JSONException, so construction fails rather
        // than returning a partly filled config.
        groupIdWhiteList = new ArrayList<String>();
        itemIdBlackList = new ArrayList<String>();
        replacements = new ArrayList<Replacement>();

        JSONObject jsonObj = new JSONObject(aJsonString);

        JSONArray arrayW = jsonObj.getJSONArray("groupIdWhiteList");
        for (int i = 0; i < arrayW.length(); i++) {
            groupIdWhiteList.add(arrayW.getString(i));
        }

        JSONArray arrayB = jsonObj.getJSONArray("itemIdBlackList");
        for (int i = 0; i < arrayB.length(); i++) {
            itemIdBlackList.add(arrayB.getString(i));
       }

        JSONArray arrayR = jsonObj.getJSONArray("replacementList");
        for (int i = 0; i < arrayR.length(); i++) {
            JSONObject object = arrayR.getJSONObject(i);
            // Each replacementList entry must be an object with string before and after values.
            replacements.add(new Replacement(object.getString("before"), object.getString("after")));
       }
    }

    /**
     * この構成設定のグループIDホワイトリストを配列にして返す。
     *
     * @return イテレート可能なグループIDの配列
     */
    public String[] getGroupIdWhiteList() {
        // toArray returns a new array, so changing it does not change the stored list.
        return groupIdWhiteList.toArray(new String[groupIdWhiteList.size()]);
    }

    /**
     * この構成設定の項目IDブラックリストを配列にして返す。
     *
     * @return イテレート可能な項目IDの配列
     */
    public String[] getItemIdBlackList() {
        return itemIdBlackList.toArray(new String[itemIdBlackList.size()]);
    }

    public Replacement[] getReplacements() {
        return replacements.toArray(new Replacement[replacements.size()]);
    }
}
/* end of class ServiceConfig */
