/*
 * Smallest billing line: a month, group identity, name, optional item id, amount and optional sort
 * order. Items parse from and write to JSON with the same keys, and compareTo orders them by the
 * order field so that BillGroup can sort them.
 */
package jp.norvemex.mb.dtm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

/**
 * 料金明細の最小単位を表す。
 *
 */
public class BillItem implements Comparable {
    private Date billingMonth;
    private String groupName;
    private String groupId;
    private String name;
    private String itemId;
    private int amount = 0;
    /**
     * Integer.MIN_VALUE marks an item with no order: it sorts before every ordered item and toJson
     * omits the key, so an explicit order of MIN_VALUE is written back as absent.
     */
    private int order = Integer.MIN_VALUE;

    BillItem() {
    }

    /**
     * billingMonth (epoch milliseconds), groupName, groupId, name and amount are required and read
     * in that order; the first missing one ends parsing silently and leaves the remaining fields
     * at their defaults. order and itemId are read only when present.
     */
    BillItem(JSONObject aJson) {
        this();
        try {
            billingMonth = new Date(aJson.getLong("billingMonth"));
            groupName = aJson.getString("groupName");
            groupId = aJson.getString("groupId");
            name = aJson.getString("name");
            amount = aJson.getInt("amount");
            if (aJson.has("order")) {
                order = aJson.getInt("order");
            }
            if (aJson.has("itemId")) {
                itemId = aJson.getString("itemId");
            }
        }
        catch(JSONException e) {
        }
    }

    /**
     *　指定されたBillItemとの、項目の順位を比較する。
     *
     * @param aItem {BillItem} 比較相手
     *
     * @return　{int}
     *      負数　相手のほうが後ろの項目だったとき
     *      　0　同じ順位のとき
     *      正数　この項目のほうが後ろの項目だったとき
     */
    public int compareOrder(BillItem aItem) {
        // Explicit branches rather than subtraction keep the result right when one side is
        // MIN_VALUE, where order - other would overflow; for example, order 3 against 7 gives -1.
        int other = aItem.getOrder();
        int result = 0;

        if (order < other) {
            result = -1;
        }
        else if (order > other) {
            result = 1;
        }

        return result;
    }

    public Date getBillingMonth() {
        return billingMonth;
    }

    public BillItem setBillingMonth(String aDate) {
        billingMonth = AppUtils.parseDateString(aDate);
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public BillItem setGroupName(String aName) {
        groupName = aName;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public BillItem setGroupId(String aId) {
        groupId = aId;
        return this;
    }

    public String getName() {
        return name;
    }

    public BillItem setName(String aName) {
        name = aName;
        return this;
    }

    public String getItemId() {
        return itemId;
    }

    public BillItem setItemId(String aId) {
        itemId = aId;
        return this;
    }

    public int getAmount() {
        return amount;
    }

    public BillItem setAmount(int aAmount) {
        amount = aAmount;
        return this;
    }

    public String getFormattedAmount() {
        return AppUtils.formatYen(amount);
    }

    public int getOrder() {
        return order;
    }

    public BillItem setOrder(int aOrder) {
        order = aOrder;
        return this;
    }

    @Override
    public int compareTo(Object another) {
        return compareOrder((BillItem) another);
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // billingMonth must be set here; it is written as epoch milliseconds, matching what
            // the JSON constructor reads.
            result.put("billingMonth", billingMonth.getTime()).put("groupName", groupName).put("groupId", groupId).put("name", name)
                .put("amount", amount);
            if (order != Integer.MIN_VALUE) {
                result.put("order", order);
            }
            if (itemId != null) {
                result.put("itemId", itemId);
            }
        }
        catch(JSONException e) {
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
/* end of class BillItem */
