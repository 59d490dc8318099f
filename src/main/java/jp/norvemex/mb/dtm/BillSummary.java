/*
 * Aggregates one subscriber's billing data parsed from a JSON string: three lists of BillingRecord
 * totals and two lists of per-line MonthlyBill details, one unclosed and one closed. Each detail
 * list is paired with a map from billing month in epoch milliseconds to the same MonthlyBill,
 * which the add*Detail methods use to merge BillItems into the bill for their month. Getters sort
 * the stored lists in place by month and return arrays whose last element is the latest. Two
 * checks compare the latest line figures with account figures, and toJson writes everything back
 * under the keys the constructor reads.
 */
package jp.norvemex.mb.dtm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * この利用者の料金集計と明細を表す。
 *
 */
public class BillSummary {
    /**
     * Stays null unless the JSON has msisdn or setMsisdn is called; toJson omits it while null.
     */
    private String msisdn = null;
    private ArrayList<BillingRecord> unclosedAccountSummaries = new ArrayList<>();
    private ArrayList<BillingRecord> unclosedLineSummaries = new ArrayList<>();
    private ArrayList<BillingRecord> closedAccountSummaries = new ArrayList<>();
    private ArrayList<MonthlyBill> unclosedLineDetails = new ArrayList<>();
    /**
     * Index of unclosedLineDetails by billing month; the map and the list must be updated
     * together, as addUnclosedDetail does, or merging by month will miss bills.
     */
    private HashMap<Long, MonthlyBill> unclosedDetailsByTime = new HashMap<>();
    private ArrayList<MonthlyBill> closedLineDetails = new ArrayList<>();
    private HashMap<Long, MonthlyBill> closedDetailsByTime = new HashMap<>();

    public BillSummary() {}

    /**
     * このクラスの新しいインスタンスを構築する。
     *
     * @param {String} aJsonStr - 請求明細データJSON文字列
     */
    public BillSummary(String aJsonStr) {
        this();

        // Arrays are read in a fixed order, and a missing one ends parsing silently, leaving every
        // later list empty; for instance, without unclosedSummariesPerLine the closed summaries
        // and both detail lists are empty too.
        try {
            JSONObject json = new JSONObject(aJsonStr);

            if (json.has("msisdn")) {
                msisdn = json.getString("msisdn");
            }

            JSONArray array;
            array = json.getJSONArray("unclosedSummariesPerAccount");
            for (int i = 0; i < array.length(); i++) {
                unclosedAccountSummaries.add(new BillingRecord(array.getJSONObject(i)));
            }

            array = json.getJSONArray("unclosedSummariesPerLine");
            for (int i = 0; i < array.length(); i++) {
                unclosedLineSummaries.add(new BillingRecord(array.getJSONObject(i)));
            }

            array = json.getJSONArray("closedSummariesPerAccount");
            for (int i = 0; i < array.length(); i++) {
                closedAccountSummaries.add(new BillingRecord(array.getJSONObject(i)));
            }

            array = json.getJSONArray("unclosedDetailsPerLine");
            for (int i = 0; i < array.length(); i++) {
                MonthlyBill bill = new MonthlyBill(array.getJSONObject(i));
                unclosedLineDetails.add(bill);
                // Two bills with the same month both stay in the list, but the map keeps only the
                // later one, so later merges go to that bill.
                unclosedDetailsByTime.put(bill.getBillingMonth().getTime(), bill);
            }

            array = json.getJSONArray("closedDetailsPerLine");
            for (int i = 0; i < array.length(); i++) {
                MonthlyBill bill = new MonthlyBill(array.getJSONObject(i));
                closedLineDetails.add(bill);
                closedDetailsByTime.put(bill.getBillingMonth().getTime(), bill);
            }
        }
        catch (JSONException e) {
            // passthrough
        }
    }

    /**
     *　この料金明細情報のMSISDNを取得する。
     *
     * @return MSISDN、無指定のときnull
     */
    public String getMsisdn() {
        return msisdn;
    }

    public BillSummary setMsisdn(String aMsisdn) {
        msisdn = aMsisdn;
        return this;
    }

    /**
     * この利用者の未確定明細項目を追加する。
     *
     * @param aItem {BillItem} - 料金明細項目
     *
     * @return this
     */
    public BillSummary addUnclosedDetail(BillItem aItem) {
        // Autoboxed month key; the item must carry a billing month. Items dated at the same
        // millisecond land in one MonthlyBill, while items one millisecond apart create separate
        // bills.
        Long billingMonth = aItem.getBillingMonth().getTime();

        if (unclosedDetailsByTime.containsKey(billingMonth)) {
            MonthlyBill mb = unclosedDetailsByTime.get(billingMonth);
            mb.addItem(aItem);
        }
        else {
            // An unseen month creates a bill, registers it in the map and appends it to the list,
            // so both views stay in step.
            MonthlyBill mb = new MonthlyBill();
            mb.addItem(aItem);
            unclosedDetailsByTime.put(billingMonth, mb);
            unclosedLineDetails.add(mb);
        }

        return this;
    }

    /**
     * この利用者の未確定アカウント集計明細を追加する。
     *
     * @param aSummary {BillingRecord} - 料金集計レコード
     *
     * @return this
     */
    public BillSummary addUnclosedAccountSummary(BillingRecord aSummary) {
        unclosedAccountSummaries.add(aSummary);
        return this;
    }

    /**
     * この利用者の確定済み明細項目を追加する。
     *
     * @param aItem {BillItem} - 料金明細項目
     *
     * @return this
     */
    public BillSummary addClosedDetail(BillItem aItem) {
        // Same merge by month as addUnclosedDetail, applied to the closed map and list.
        Long billingMonth = aItem.getBillingMonth().getTime();

        if (closedDetailsByTime.containsKey(billingMonth)) {
            MonthlyBill mb = closedDetailsByTime.get(billingMonth);
            mb.addItem(aItem);
        }
        else {
            MonthlyBill mb = new MonthlyBill();
            mb.addItem(aItem);
            closedDetailsByTime.put(billingMonth, mb);
            closedLineDetails.add(mb);
        }

        return this;
    }

    /**
     * この利用者の未確定回線集計明細を追加する。
     *
     * @param aSummary {BillingRecord} - 料金集計レコード
     *
     * @return this
     */
    public BillSummary addUnclosedLineSummary(BillingRecord aSummary) {
        unclosedLineSummaries.add(aSummary);
        return this;
    }

    /**
     * この利用者の未確定アカウント集計をソートした配列を取得する。
     *
     * @return {BillingRecord[]} 料金集計レコードの配列
     */
    public BillingRecord[] getUnclosedAccountSummaries() {
        // Sorting mutates the stored list, so toJson and later reads see this month order too; a
        // record lacking a month compares as equal to any other.
        Collections.sort(unclosedAccountSummaries);
        return unclosedAccountSummaries.toArray(new BillingRecord[unclosedAccountSummaries.size()]);
    }

    /**
     * この利用者の確定済みアカウント集計明細を追加する。
     *
     * @param aSummary{BillingRecord} - 料金集計レコード
     *
     * @return this
     */
    public BillSummary addClosedAccountSummary(BillingRecord aSummary) {
        closedAccountSummaries.add(aSummary);
        return this;
    }

    /**
     * この利用者の未確定回線集計をソートした配列を取得する。
     *
     * @return {BillingRecord[]} 料金集計レコードの配列
     */
    public BillingRecord[] getUnclosedLineSummaries() {
        Collections.sort(unclosedLineSummaries);
        return unclosedLineSummaries.toArray(new BillingRecord[unclosedLineSummaries.size()]);
    }

    /**
     * この利用者の最新の未確定回線集計情報を取得する。
     *
     * @return {BillingRecord} 最新の月の料金集計レコード（無い場合null）
     */
    public BillingRecord getLatestUnclosedLineSummary() {
        BillingRecord result = null;

        // Guards the empty case, where sorted.length - 1 would be -1; otherwise the ascending sort
        // puts the newest month last.
        if (unclosedLineSummaries.size() > 0) {
            BillingRecord[] sorted = getUnclosedLineSummaries();
            result = sorted[sorted.length - 1];
        }

        return result;
    }

    /**
     * この利用者の確定済みアカウント集計をソートした配列を取得する。
     *
     * @return {BillingRecord[]} 料金集計レコードの配列
     */
    public BillingRecord[] getClosedAccountSummaries() {
        Collections.sort(closedAccountSummaries);
        return closedAccountSummaries.toArray(new BillingRecord[closedAccountSummaries.size()]);
    }

    /**
     * この利用者の未確定回線明細をソートした配列を取得する。
     *
     * @return {MonthlyBill[]} 月次請求明細データの配列
     */
    public MonthlyBill[] getUnclosedLineDetails() {
        Collections.sort(unclosedLineDetails);
        return unclosedLineDetails.toArray(new MonthlyBill[unclosedLineDetails.size()]);
    }

    /**
     * この利用者の最新の未確定回線明細情報を取得する。
     *
     * @return {MonthlyBill} 最新の月の月次請求明細データ（無い場合null）
     */
    public MonthlyBill getLatestUnclosedLineDetail() {
        MonthlyBill result = null;

        if (unclosedLineDetails.size() > 0) {
            MonthlyBill[] sorted = getUnclosedLineDetails();
            result = sorted[sorted.length - 1];
        }

        return result;
    }

    /**
     * この利用者の確定済み回線明細をソートした配列を取得する。
     *
     * @return {MonthlyBill[]} 月次請求明細データの配列
     */
    public MonthlyBill[] getClosedLineDetails() {
        Collections.sort(closedLineDetails);
        return closedLineDetails.toArray(new MonthlyBill[closedLineDetails.size()]);
    }

    /**
     * この利用者の最新の確定済回線明細情報を取得する。
     *
     * @return {MonthlyBill} 最新の月の月次請求明細データ（無い場合null）
     */
    public MonthlyBill getLatestClosedLineDetail() {
        MonthlyBill result = null;

        if (closedLineDetails.size() > 0) {
            MonthlyBill[] sorted = getClosedLineDetails();
            result = sorted[sorted.length - 1];
        }

        return result;
    }

    /**
     * 未確定回線集計と、未確定アカウント集計の、最新の金額に差異があるか調べる。
     *
     * @return {boolean}
     *   true    最新の金額に差異がある。
     *   false   いずれかの集計が無い、又は、金額が一致する。
     */
    public boolean hasUnclosedAmountChange() {
        boolean result = false;
        // If either list is empty there is nothing to compare, so the result is false.
        if (this.unclosedLineSummaries.size() == 0 ||
            this.unclosedAccountSummaries.size() == 0) {
            result = false;
        }
        else {
            Collections.sort(this.unclosedLineSummaries);
            Collections.sort(this.unclosedAccountSummaries);
            BillingRecord latestLine =
                this.unclosedLineSummaries.get(this.unclosedLineSummaries.size() - 1);
            BillingRecord latestAccount =
                this.unclosedAccountSummaries.get(this.unclosedAccountSummaries.size() - 1);
            // Compares only the newest entry of each list, whether or not their months match; for
            // example, a latest line amount of 5000 against a latest account amount of 4800 gives
            // true.
            result = latestLine.getAmount() != latestAccount.getAmount();
        }

        return result;
    }

    /**
     * 最新の確定済回線明細のメイングループ金額と、同じ月の確定済アカウント集計の金額に差異があるか調べる。
     *
     * @return {boolean}
     *   true    金額に差異がある。
     *   false   比較対象が無い、又は、金額が一致する。
     */
    public boolean hasClosedAmountChange() {
        boolean result = false;
        if (this.closedAccountSummaries.size() == 0 ||
            this.closedLineDetails.size() == 0) {
            result = false;
        }
        else {
            Collections.sort(this.closedAccountSummaries);
            Collections.sort(this.closedLineDetails);

            // Newest closed line bill, since the ascending sort put it last.
            MonthlyBill latestLineBill =
                this.closedLineDetails.get(this.closedLineDetails.size() - 1);
            BillingRecord billingRecord = null;
            BillGroup latestLineGroup = null;

            if (latestLineBill != null) {
                Date billingMonth = latestLineBill.getBillingMonth();
                latestLineGroup = latestLineBill.getMainGroup();

                // Takes the first closed account record whose month equals the bill's month
                // exactly, down to the millisecond.
                for (BillingRecord record : this.closedAccountSummaries) {
                    if (billingMonth.equals(record.getBillingMonth())) {
                        billingRecord = record;
                        break;
                    }
                }
             }

             // False when the bill has no main group or no account record shares its month. For
             // example, main group items of 3000 and 500 total 3500, so an account record for that
             // month with 3400 yields true.
             result = (latestLineGroup != null &&
                billingRecord != null &&
                billingRecord.getAmount() != latestLineGroup.getTotalAmount());
        }

        return result;
    }

    /**
     * JSONオブジェクトを取得する。
     *
     * @returns {JSONObject} JSONレスポンス
     */
    public JSONObject toJson() {
        // Writes the lists in their current order, which is sorted only if a getter or check ran
        // first; the keys match the constructor, so the output can be parsed back.
        JSONObject result = new JSONObject();
        try {
            if (msisdn != null) {
                result.put("msisdn", msisdn);
            }

            JSONArray array = new JSONArray();
            for(BillingRecord elem : unclosedAccountSummaries) {
                array.put(elem.toJson());
            }
            result.put("unclosedSummariesPerAccount", array);

            array = new JSONArray();
            for(BillingRecord elem : unclosedLineSummaries) {
                array.put(elem.toJson());
            }
            result.put("unclosedSummariesPerLine", array);

            array = new JSONArray();
            for(BillingRecord elem : closedAccountSummaries) {
                array.put(elem.toJson());
            }
            result.put("closedSummariesPerAccount", array);

            array = new JSONArray();
            for(MonthlyBill elem : unclosedLineDetails) {
                array.put(elem.toJson());
            }
            result.put("unclosedDetailsPerLine", array);

            array = new JSONArray();
            for(MonthlyBill elem : closedLineDetails) {
                array.put(elem.toJson());
            }
            result.put("closedDetailsPerLine", array);
        }
        catch (JSONException e) {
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
/* end of class BillSummary */
