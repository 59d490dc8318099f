/*
 * Holds the BillItems of one billing group together with the group's id and name, built either
 * from JSON or by adding items one at a time. It sorts items by their order value, totals their
 * amounts and serializes back to the same name, id and items keys it reads.
 */
package jp.norvemex.mb.dtm;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

/**
 * 同種の明細項目リストを表す。
 *
 */
public class BillGroup  {
    private ArrayList<BillItem> items = new ArrayList<>();
    private String name;
    private String id;

    BillGroup() {
    }

    /**
     * Reads name, id and items in that order; a missing key ends parsing silently, so with no
     * items array the group keeps its name and id but has no items.
     */
    BillGroup(JSONObject aJson) {
        this();

        try {
            this.name = aJson.getString("name");
            this.id   = aJson.getString("id");

            JSONArray array = aJson.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                this.items.add(new BillItem(array.getJSONObject(i)));
            }
       }
        catch(JSONException e){
            // passthrough
        }
    }

    /**
     * この料金グループに項目を追加する。
     *
     * @param {BillItem} aItem - 追加する明細項目
     *
     * @return this
     */
    public BillGroup addItem(BillItem aItem) {
        this.items.add(aItem);

        // The first item added while id is null supplies id and name; later items never change
        // them, even if their group fields differ.
        if (this.id == null) {
            this.id   = aItem.getGroupId();
            this.name = aItem.getGroupName();
        }

        return this;
    }

    /**
     *　この請求明細データを orderフィールドで昇順ソートした配列を取得する。
     *
     * @return ソート済みの明細項目の配列
     */
    public BillItem[] getSortedItems() {
        // Sorts the stored list in place, so a later toJson also writes items in this order; items
        // without an order value keep Integer.MIN_VALUE and come first.
        Collections.sort(items);
        return items.toArray(new BillItem[items.size()]);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     *　この請求明細データの合計金額を取得する。
     *
     * @return 合計金額
     */
    public int getTotalAmount() {
        int total = 0;
        // Plain int sum that wraps on overflow; amounts 1000, -200 and 50 give 850, and an empty
        // group gives 0.
        for (BillItem item : items) {
            total += item.getAmount();
        }
        return total;
    }

    /**
     *　この請求明細データの合計金額を表示用文字列で取得する。
     *
     * @return 合計金額の文字列
     */
    public String getFormattedTotal() {
        return AppUtils.formatYen(getTotalAmount());
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            // A null name or id removes the key instead of writing a JSON null, following org.json
            // put semantics.
            result.put("name", this.name)
                .put("id",   this.id);

            JSONArray array = new JSONArray();
            for (BillItem item : this.items) {
                array.put(item.toJson());
            }

            result.put("items", array);
       }
        catch(JSONException e){
            // passthrough
        }
        return result;
    }

    /**
     * JSONオブジェクトの文字列を取得する。
     *
     * @returns {String} JSON文字列
     */
    public String toJsonString() {
        return toJson().toString();
    }

    public String toString() {
        return toJsonString();
    }
}
/* end of class BillGroup */
