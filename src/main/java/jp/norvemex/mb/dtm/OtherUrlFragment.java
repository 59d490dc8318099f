/*
 * Adds a second debug category of editable URLs, using the same per-entry pattern as
 * DebugUrlFragment. Each entry is a keyed EditTextPreference whose summary and default are chosen
 * by comparing the current URL with a built-in literal, and whose listener shows accepted edits.
 * The first three entries read their URL from UrlConfig or AppUtils. The fourth takes the first
 * element of the replacement-list URL array and skips the literal comparison.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import jp.norvemex.mb.util.AppUtils;

public class OtherUrlFragment extends BasePreferenceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is the same cast as the other debug screens; a host that is not a
        // DataUsageBaseActivity throws ClassCastException.
        final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        // other URLs
        PreferenceCategory otherUrlsCategory = new PreferenceCategory(activity);
        otherUrlsCategory.setTitle("その他URL");
        // The category must be attached before its children so that each child gets a preference
        // manager when it is added.
        preferenceScreen.addPreference(otherUrlsCategory);

        // プリペイド契約者用ページ
        EditTextPreference debugPrepaidRechargeUrl = new EditTextPreference(activity);
        debugPrepaidRechargeUrl.setKey("debug_pref_prepaid_recharge_url");
        debugPrepaidRechargeUrl.setTitle("プリペイド契約者用ページ");
        // The bitwise OR combines the text class with the URI variation to give a URL keyboard.
        debugPrepaidRechargeUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI);
        String prepaidUrl = UrlConfig.getPrepaidRechargeUrl(activity);
        // If the URL equals the built-in literal, the summary is 変更しない and no default is set.
        // Otherwise the URL becomes the summary and also the initial text when nothing is stored
        // yet.
        if ("http://ckantan.jp/dm/mob/dm_comfirm.jsp?cmcd=4100046413".equals(prepaidUrl)) {
            debugPrepaidRechargeUrl.setSummary("変更しない");
        } else {
            debugPrepaidRechargeUrl.setSummary(prepaidUrl);
            debugPrepaidRechargeUrl.setDefaultValue(prepaidUrl);
        }
        debugPrepaidRechargeUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        // Returning true persists the typed text under the key; an empty entry is
                        // displayed as 変更しない.
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        otherUrlsCategory.addPreference(debugPrepaidRechargeUrl);

        // ショップ検索
        EditTextPreference debugFindShop = new EditTextPreference(activity);
        debugFindShop.setKey("debug_find_softbank_shop");
        debugFindShop.setTitle("ExampleMobileショップ検索");
        debugFindShop.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI);
        // This URL is read through AppUtils rather than UrlConfig; the comparison logic is
        // unchanged.
        String shopUrl = AppUtils.getDmConfirmUrlFirst(activity);
        if ("http://ckantan.jp/dm/mob/dm_comfirm.jsp?cmcd=4100051689".equals(shopUrl)) {
            debugFindShop.setSummary("変更しない");
        } else {
            debugFindShop.setSummary(shopUrl);
            debugFindShop.setDefaultValue(shopUrl);
        }
        debugFindShop.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        otherUrlsCategory.addPreference(debugFindShop);

        // ご利用モード設定の？マーク
        EditTextPreference debugDataChargeSettingUrl = new EditTextPreference(activity);
        debugDataChargeSettingUrl.setKey("debug_data_charge_setting_notice");
        debugDataChargeSettingUrl.setTitle("ご利用モード設定の？マーク");
        debugDataChargeSettingUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI);
        // This is a second AppUtils getter compared against its own literal, so the two rows are
        // judged independently.
        String dcUrl = AppUtils.getDmConfirmUrlSecond(activity);
        if ("http://ckantan.jp/dm/mob/dm_comfirm.jsp?cmcd=4100051690".equals(dcUrl)) {
            debugDataChargeSettingUrl.setSummary("変更しない");
        } else {
            debugDataChargeSettingUrl.setSummary(dcUrl);
            debugDataChargeSettingUrl.setDefaultValue(dcUrl);
        }
        debugDataChargeSettingUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        otherUrlsCategory.addPreference(debugDataChargeSettingUrl);

        // 置換リストのURL
        EditTextPreference debugBiFilterUrl = new EditTextPreference(activity);
        debugBiFilterUrl.setKey("debug_bifilter_url");
        debugBiFilterUrl.setTitle("置換リストのURL");
        debugBiFilterUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_URI);
        // Only index 0 of the array is editable here. An empty array would throw
        // ArrayIndexOutOfBoundsException before the screen finishes building.
        String filterUrl = AppUtils.getBillingInfoFilterUrls(activity)[0];
        // With no literal comparison, the summary always starts as the current first URL and the
        // default is always set.
        debugBiFilterUrl.setSummary(filterUrl);
        debugBiFilterUrl.setDefaultValue(filterUrl);
        debugBiFilterUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        // An empty entry still displays as 変更しない, although this row never shows
                        // that text when it is first created.
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        otherUrlsCategory.addPreference(debugBiFilterUrl);
    }
}
