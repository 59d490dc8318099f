/*
 * Shows the device model and lets debug overrides be entered for the model, the phone number and
 * the SIM serial number. One category holds a read-only row with the real Build.MODEL, followed by
 * three keyed EditTextPreferences. Their summaries come from AppUtils getters, and their listeners
 * copy each accepted edit into the summary.
 */
package jp.norvemex.mb.dtm;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import jp.norvemex.mb.util.AppUtils;

public class TerminalInfoFragment extends BasePreferenceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        // 端末情報
        PreferenceCategory deviceInfoCategory = new PreferenceCategory(activity);
        deviceInfoCategory.setTitle("端末情報");
        // The category is attached before its children so that each child has a preference manager
        // when it is added.
        preferenceScreen.addPreference(deviceInfoCategory);

        // 本来のBuild.MODEL
        Preference originalModel = new Preference(activity);
        originalModel.setTitle("Build.MODEL");
        // This row shows Build.MODEL itself, so the real value stays visible next to the override
        // below.
        originalModel.setSummary(Build.MODEL);
        deviceInfoCategory.addPreference(originalModel);

        // 偽装Build.MODEL
        EditTextPreference fakeModel = new EditTextPreference(activity);
        fakeModel.setKey("zone_pref_build_model");
        fakeModel.setTitle("偽装するBuild.MODEL");
        // The summary comes from AppUtils.getDeviceModel while the default is Build.MODEL. The
        // default only fills the key when nothing is stored yet, so in that case the dialog opens
        // with the real model.
        fakeModel.setSummary(AppUtils.getDeviceModel(activity));
        fakeModel.setDefaultValue(Build.MODEL);
        fakeModel.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Unlike the URL screens, there is no empty-to-label mapping, so clearing
                        // the field leaves an empty summary. Returning true persists the value.
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                });
        deviceInfoCategory.addPreference(fakeModel);

        // MSN
        EditTextPreference msn = new EditTextPreference(activity);
        // The phone input type gives a dial-pad keyboard; the number format is not checked.
        msn.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        msn.setKey("zone_pref_msn");
        msn.setTitle("MSN（電話番号)");
        msn.setSummary(AppUtils.getLine1Number2(activity));
        // The getter is called a second time for the default, so the summary and the default both
        // come from its result.
        msn.setDefaultValue(AppUtils.getLine1Number2(activity));
        msn.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                });
        deviceInfoCategory.addPreference(msn);

        // ICCID
        EditTextPreference iccid = new EditTextPreference(activity);
        iccid.getEditText().setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        iccid.setKey("zone_pref_iccid");
        iccid.setTitle("ICCID（シリアル番号)");
        iccid.setSummary(AppUtils.getSimSerialNumber2(activity));
        iccid.setDefaultValue(AppUtils.getSimSerialNumber2(activity));
        iccid.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Whatever digits are accepted appear verbatim as the summary and are
                        // stored under zone_pref_iccid.
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                });
        deviceInfoCategory.addPreference(iccid);
    }
}
