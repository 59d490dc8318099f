/*
 * One billing total for a month, with its period start, period end and amount, parsed from and
 * written to JSON as epoch milliseconds. compareTo orders records by billing month, which
 * BillSummary relies on when sorting and when taking the latest record.
 */
package jp.norvemex.mb.dtm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

/**
 * 料金の集計値を表す。
 *
 */
public class BillingRecord implements Comparable {
    private Date billingMonth;
    private Date periodFrom;
    private Date periodTo;
    private int amount;

    BillingRecord() {
    }

    BillingRecord(JSONObject aJson) {
        this();
        // All four keys are required and read in order; a missing one ends parsing silently, so,
        // for example, without periodTo the record keeps its month and start but has a null end
        // and amount 0.
        try {
            billingMonth = new Date(aJson.getLong("billingMonth"));
            periodFrom = new Date(aJson.getLong("periodFrom"));
            periodTo = new Date(aJson.getLong("periodTo"));
            amount = aJson.getInt("amount");
        }
        catch(JSONException e) {
        }
    }

    /**
     * 指定したBillingRecordの課金月と、この料金明細の課金月を比較する。
     *
     * @param aRecord {BillingRecord} 比較相手
     *
     * @return　{int}
     *      負数　相手のほうが新しい月だったとき
     *      　0　同じ月、又はいずれかが課金月を保持していないとき
     *      正数　this のほうが新しい月だったとき
     */
    public int compareMonth(BillingRecord aRecord) {
        Date compareTo = aRecord.getBillingMonth();
        // Either side without a month gives 0, so such a record counts as equal to every other
        // record when sorting.
        int result = (billingMonth != null && compareTo != null)
            ? billingMonth.compareTo(aRecord.getBillingMonth())
            : 0 ;
        return result;
    }

    public Date getBillingMonth() {
        return billingMonth;
    }

    public BillingRecord setAmount(int aAmount) {
        amount = aAmount;
        return this;
    }

    /**
     * The date setters take strings and parse them through AppUtils.parseDateString, unlike the
     * JSON constructor, which reads epoch milliseconds.
     */
    public BillingRecord setBillingMonth(String aDate) {
        billingMonth = AppUtils.parseDateString(aDate);
        return this;
    }

    public Date getPeriodFrom() {
        return periodFrom;
    }

    public BillingRecord setPeriodFrom(String aDate) {
        periodFrom = AppUtils.parseDateString(aDate);
        return this;
    }

    public Date getPeriodTo() {
        return periodTo;
    }

    public BillingRecord setPeriodTo(String aDate) {
        periodTo = AppUtils.parseDateString(aDate);
        return this;
    }

    @Override
    public int compareTo(Object another) {
        // Unchecked cast; an argument that is not a BillingRecord throws ClassCastException.
        return compareMonth((BillingRecord) another);
    }

    public int getAmount() {
        return amount;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // All three dates must be set, since each is converted with getTime().
            result.put("billingMonth", billingMonth.getTime())
                .put("periodFrom", periodFrom.getTime())
                .put("periodTo", periodTo.getTime())
                .put("amount", amount);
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
/* end of class BillingRecord */
