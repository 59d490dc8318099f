/*
 * One month's billing detail, held as BillGroups both in insertion order and in a map by group id.
 * Bills are parsed from JSON or grown with addItem, which routes each BillItem into the group for
 * its id. The group id AMB01 serves as the main group for getMainGroup and getMainAmount.
 * compareTo orders bills by month for BillSummary's sorting.
 */
package jp.norvemex.mb.dtm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 月ごとの料金明細を表す。
 *
 */
public class MonthlyBill implements Comparable {
    private ArrayList<BillGroup> groups = new ArrayList<>();
    private HashMap<String, BillGroup> groupsById = new HashMap<>();
    private Date billingMonth;

    MonthlyBill() {}

    MonthlyBill(JSONObject aJson) {
        this();
        try {
            billingMonth = new Date(aJson.getLong("billingMonth"));
            // billingMonth and groups are required. A group whose id failed to parse goes in under
            // the null key, which HashMap accepts, and a repeated id keeps both groups in the list
            // but only the later one in the map.
            JSONArray array = aJson.getJSONArray("groups");
            for (int i = 0; i < array.length(); i++) {
                BillGroup group = new BillGroup(array.getJSONObject(i));
                groups.add(group);
                groupsById.put(group.getId(), group);
            }
        }
        catch(JSONException e) {
        }
    }

    /**
     * 指定したMonthlyBillの課金月と、この料金明細の課金月を比較する。
     *
     * @param aBill {MonthlyBill} 比較相手
     *
     * @return　{int}
     *      負数　相手のほうが新しい月の明細だったとき
     *      　0　同じ月、又はいずれかが課金月を保持していないとき
     *      正数　this のほうが新しい月の明細だったとき
     */
    public int compareMonth(MonthlyBill aBill) {
        Date compareTo = aBill.getBillingMonth();
        // Either side without a month compares as 0, the same rule BillingRecord uses.
        int result = (billingMonth != null && compareTo != null)
            ? billingMonth.compareTo(aBill.getBillingMonth())
            : 0 ;
        return result;
    }

    public Date getBillingMonth() {
        return billingMonth;
    }

    /**
     * この料金明細に項目を追加する。
     *
     * @param {BillItem} aItem - 追加する明細項目
     *
     * @return this
     */
    public MonthlyBill addItem(BillItem aItem) {
        // Example: items with group ids A, A and B give two groups, the first holding both A
        // items.
        String groupId = aItem.getGroupId();

        // 同じグループIDの明細グループが存在しているかで処理を分岐。
        if (groupsById.containsKey(groupId)) {
            // 以前の明細項目と同じID。
            BillGroup group = groupsById.get(groupId);
            group.addItem(aItem);
        }
        else {
            // 以前の明細種別と異なるID。
            BillGroup group = new BillGroup();
            group.addItem(aItem);
            groupsById.put(groupId, group);
            // The month is taken only when a new group is created, so it comes from the item that
            // opened the most recent group, not from items added to existing groups.
            groups.add(group);

            // 課金月をセットしておく。
            billingMonth = aItem.getBillingMonth();
        }

        return this;
    }

    /**
     *　指定したIDの請求グループを取得する。
     *
     * @return {BillGroup}
     *     請求グループ、存在しないときnull
     */
    public BillGroup getGroup(String aGroupId) {
        return groupsById.get(aGroupId);
    }

    /**
     *　この請求明細データのメイングループを取得する。
     *
     * @return {BillGroup}
     *     請求グループ、存在しないときnull
     */
    public BillGroup getMainGroup() {
        return groupsById.get("AMB01");
    }

    /**
     *　この請求明細データのメイングループ金額を取得する。
     *
     * @return {int}
     *     メイングループ金額、存在しないとき0
     */
    public int getMainAmount() {
        BillGroup main = groupsById.get("AMB01");
        // A missing main group gives 0 rather than null.
        return main == null ? 0 : main.getTotalAmount();
    }

    @Override
    public int compareTo(Object another) {
        // Unchecked cast; an argument that is not a MonthlyBill throws ClassCastException.
        return compareMonth((MonthlyBill) another);
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        // JSONArray.put(Object) declares no JSONException, so only the object puts sit inside the
        // try; billingMonth must be set before writing.
        JSONArray array = new JSONArray();
        for (BillGroup bg : groups) {
            array.put(bg.toJson());
        }

        try {
            result.put("billingMonth", billingMonth.getTime());
            result.put("groups", array);
        }
        catch(JSONException e) {
        }

        return result;
    }

    public String toString() {
        return toJson().toString();
    }
}
/* end of class MonthlyBill */
