/*
 * Builds a debug settings screen where each of six web page URLs can be overridden by typing a new
 * one. onActivityCreated adds one category to the screen supplied by the base fragment. For each
 * URL it creates an EditTextPreference bound to its own preferences key, then compares the URL
 * currently returned by UrlConfig with a fixed literal to choose the initial summary and default.
 * It then attaches a listener that mirrors accepted edits into the summary. All six entries follow
 * the same sequence, so the first entry's steps describe the rest.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

public class DebugUrlFragment extends BasePreferenceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host activity is a DataUsageBaseActivity, and any other host throws
        // ClassCastException here. The activity serves as the Context for every preference built
        // below.
        final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Webページの URL
        PreferenceCategory msbCategory = new PreferenceCategory(activity);
        msbCategory.setTitle("ExampleMobile Webページ URL");
        // The category has to be on the screen before children are added to it. Adding a child
        // attaches it to the group's preference manager, which the category only has once it is
        // part of the screen.
        preferenceScreen.addPreference(msbCategory);

        EditTextPreference debugMsbTopUrl = new EditTextPreference(activity);
        debugMsbTopUrl.setKey("debug_pref_msb_top_url");
        debugMsbTopUrl.setTitle("トップページ");
        // The URI text variation only picks a keyboard suited to URLs; the typed text is not
        // validated.
        debugMsbTopUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        String topUrl = UrlConfig.getTopUrl(activity);
        if ("http://ckantan.jp/dm/mob/dm_comfirm.jsp?cmcd=4100051688".equals(topUrl)) {
            debugMsbTopUrl.setSummary("変更しない");
        } else {
            debugMsbTopUrl.setSummary(topUrl);
            // A default only takes effect when nothing is stored yet under the key, and only if it
            // is set before the preference is attached. That is why addPreference comes last in
            // each block.
            debugMsbTopUrl.setDefaultValue(topUrl);
        }
        debugMsbTopUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true lets EditTextPreference store newValue under its key;
                        // returning false would discard the edit. An empty entry is shown as 変更しない
                        // so that clearing the field reads as "no change", while any other text is
                        // shown verbatim.
                        String newSummary = newValue.toString();
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        msbCategory.addPreference(debugMsbTopUrl);

        // 利用状況
        EditTextPreference debugMsbDataUrl = new EditTextPreference(activity);
        debugMsbDataUrl.setKey("debug_pref_msb_data_url");
        debugMsbDataUrl.setTitle("データ通信量");
        debugMsbDataUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // This is the same literal comparison as the top page, against this entry's own built-in
        // URL. Each entry has its own key, so overrides are independent of one another.
        String dataUrl = UrlConfig.getDataUrl(activity);
        if ("https://my.carrier.example/portal/d/webLink/doSend/MRERE0000".equals(dataUrl)) {
            debugMsbDataUrl.setSummary("変更しない");
        } else {
            debugMsbDataUrl.setSummary(dataUrl);
            debugMsbDataUrl.setDefaultValue(dataUrl);
        }
        debugMsbDataUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        // This is the same empty-to-"no change" mapping, applied to the data usage
                        // entry.
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        msbCategory.addPreference(debugMsbDataUrl);

        // 快適モード設定画面
        EditTextPreference debugMsbSetting = new EditTextPreference(activity);
        debugMsbSetting.setKey("debug_pref_auto_charge_setting_url");
        debugMsbSetting.setTitle("快適モード一時停止・再開");
        debugMsbSetting.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The value comes from a separate UrlConfig getter, so a stored override on another key
        // does not affect this comparison.
        String setUrl = UrlConfig.getAutoChargeSettingUrl(activity);
        if ("https://my.carrier.example/portal/d/webLink/doSend/MRERE0005".equals(setUrl)) {
            debugMsbSetting.setSummary("変更しない");
        } else {
            debugMsbSetting.setSummary(setUrl);
            debugMsbSetting.setDefaultValue(setUrl);
        }
        debugMsbSetting.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        // An accepted edit is persisted and shown immediately; the comparison with
                        // the literal only runs again when the screen is rebuilt.
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        msbCategory.addPreference(debugMsbSetting);

        // 料金
        EditTextPreference debugChargeInfoUrl = new EditTextPreference(activity);
        debugChargeInfoUrl.setKey("debug_pref_charge_info");
        debugChargeInfoUrl.setTitle("料金");
        debugChargeInfoUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        String chargeUrl = UrlConfig.getChargeInfoUrl(activity);
        // If the URL matches the literal, no default is set, so the dialog for this row starts
        // with no preset text unless something is already stored.
        if ("https://my.carrier.example/portal/d/webLink/doSend/WCO010000".equals(chargeUrl)) {
            debugChargeInfoUrl.setSummary("変更しない");
        } else {
            debugChargeInfoUrl.setSummary(chargeUrl);
            debugChargeInfoUrl.setDefaultValue(chargeUrl);
        }
        debugChargeInfoUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        msbCategory.addPreference(debugChargeInfoUrl);

        // T points information
        EditTextPreference debugTPointsInfoPvUrl = new EditTextPreference(activity);
        debugTPointsInfoPvUrl.setKey("debug_pref_point_info_url");
        debugTPointsInfoPvUrl.setTitle("Tポイント情報");
        debugTPointsInfoPvUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        String tpUrl = UrlConfig.getPointInfoUrl(activity);
        // This literal uses plain http. A stored https variant of the same address counts as a
        // change and is shown as the summary.
        if ("http://ckantan.jp/dm/mob/dm_comfirm.jsp?cmcd=4100049581".equals(tpUrl)) {
            debugTPointsInfoPvUrl.setSummary("変更しない");
        } else {
            debugTPointsInfoPvUrl.setSummary(tpUrl);
            debugTPointsInfoPvUrl.setDefaultValue(tpUrl);
        }
        debugTPointsInfoPvUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        msbCategory.addPreference(debugTPointsInfoPvUrl);

        // 滞納者向け
        EditTextPreference debugMsbDelinquentUrl = new EditTextPreference(activity);
        debugMsbDelinquentUrl.setKey("debug_pref_msb_delinquent_url");
        debugMsbDelinquentUrl.setTitle("滞納者向け");
        debugMsbDelinquentUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        String dlnqUrl = UrlConfig.getDelinquentUrl(activity);
        // The literal includes a query string, so any difference in the query, case or scheme
        // makes the URL count as changed and be shown verbatim.
        if ("http://my.carrier.example/portal/d/webLink/doSend/WCO010006?adid=example_150121_portal_m_r_o_s_1_025_exampleSMb14"
                .equals(dlnqUrl)) {
            debugMsbDelinquentUrl.setSummary("変更しない");
        } else {
            debugMsbDelinquentUrl.setSummary(dlnqUrl);
            debugMsbDelinquentUrl.setDefaultValue(dlnqUrl);
        }
        debugMsbDelinquentUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newSummary = newValue.toString();
                        // The last entry uses the same listener logic, so every URL on this screen
                        // shows an empty value the same way.
                        preference.setSummary("".equals(newSummary) ? "変更しない" : newSummary);
                        return true;
                    }
                });
        msbCategory.addPreference(debugMsbDelinquentUrl);
    }
}
