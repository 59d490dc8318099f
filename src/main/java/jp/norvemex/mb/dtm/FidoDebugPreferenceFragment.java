/*
 * Builds a debug settings category at runtime for single sign-on and FIDO testing, adding
 * everything in code to the screen supplied by the base fragment. Most entries are URI-style text
 * fields that read a key from the default SharedPreferences, show it as their summary, and rewrite
 * or remove that key through their own change listener. Checkboxes with keys are saved by the
 * preference framework itself. Two read-only rows turn a stored seconds timestamp into dates, and
 * a final row clears the auth manager's tokens. All reads happen once, when the activity is
 * created, so a summary shows the stored state at that moment and then whatever the listeners set.
 */
package jp.norvemex.mb.dtm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class FidoDebugPreferenceFragment extends BasePreferenceFragment {
    /**
     * Runs after the host activity exists, which the activity cast and the preference constructors
     * below need; the base call comes first so that getPreferenceScreen returns the screen the
     * category is added to.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        // It is final so the token-clearing click listener at the end can capture it.
        final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();
        PreferenceScreen screen = getPreferenceScreen();

        // Every preference below is added to this one category, so it must be attached to the
        // screen before them.
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle("My Carrier認証 (SSO / FIDO)");
        screen.addPreference(category);

        {
            // Each brace block scopes its own pref and sharedPreferences locals, which lets the
            // blocks reuse the same names; both are final because the anonymous listener captures
            // them.
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            // Combining the text class with the URI variation asks the keyboard for a URL-friendly
            // layout; it does not validate the input.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("idpID");
            // An empty default means a missing key and an empty stored value look the same here,
            // and both get the placeholder summary.
            String value = sharedPreferences.getString("id_provider_id", "");
            if (!"".equals(value)) {
                // This preference has no key, so the framework neither loads nor saves it, and the
                // default value is what seeds the dialog's text box with the stored value.
                // Skipping empty leaves the box blank.
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            // With no key on the preference, this listener is the only place the edited text
            // reaches SharedPreferences.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    // Submitting an empty string deletes the key instead of storing "", so a later
                    // getString falls back to its default. With an empty default that brings back
                    // the placeholder.
                    if ("".equals(value)) {
                        editor.remove("id_provider_id");
                        preference.setSummary("変更しない");
                    } else {
                       editor.putString("id_provider_id", value);
                        preference.setSummary(o.toString());
                    }
                    // apply writes in memory at once and saves to disk in the background, so the
                    // UI thread does not wait on storage.
                    editor.apply();
                    // Returning true accepts the edit, so the preference keeps the new text as its
                    // current dialog value.
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("認証エンドポイント EndPoint/Authorization");
            // Same read, seed, write and remove pattern as the block above, applied to the first
            // of five keys in this family.
            String value = sharedPreferences.getString("jp.norvemex.mb.sbm_sso.p1", "");
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("jp.norvemex.mb.sbm_sso.p1");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("jp.norvemex.mb.sbm_sso.p1", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("アクセストークン要求エンドポイント EndPoint/GetAccessToken");
            String value = sharedPreferences.getString("jp.norvemex.mb.sbm_sso.p2", "");
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("jp.norvemex.mb.sbm_sso.p2");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("jp.norvemex.mb.sbm_sso.p2", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("アクセストークン更新エンドポイント EndPoint/RefreshToken");
            String value = sharedPreferences.getString("jp.norvemex.mb.sbm_sso.p3", "");
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("jp.norvemex.mb.sbm_sso.p3");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("jp.norvemex.mb.sbm_sso.p3", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("チェックトークンエンドポイント EndPoint/CheckToken");
            String value = sharedPreferences.getString("jp.norvemex.mb.sbm_sso.p4", "");
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("jp.norvemex.mb.sbm_sso.p4");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("jp.norvemex.mb.sbm_sso.p4", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("一時認証Tokenエンドポイント EndPoint/TemporaryToken");
            // Unlike the four keys above, this one has a fixed non-empty default, so when the key
            // is absent the summary and text box show that default rather than the placeholder.
            String value = sharedPreferences.getString("jp.norvemex.mb.sbm_sso.p5", "https://st.id.example/sbid_auth/type1/2.0/temporarytoken.php");
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("jp.norvemex.mb.sbm_sso.p5");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("jp.norvemex.mb.sbm_sso.p5", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("EndPoint/UrlRegistrationFunction");
            // The default comes from a string resource. Clearing the field removes the key, and
            // the next time this screen is built the summary shows the resource value again
            // instead of the placeholder.
            String value = sharedPreferences.getString("debug_fido_registration_url", getString(R.string.sb_fido_registration_function_url));
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("debug_fido_registration_url");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("debug_fido_registration_url", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("EndPoint/UrlDeregistrationFunction");
            // Same resource-default behavior as the registration entry: an empty submission
            // removes the key, so the resource value shows again the next time the screen is
            // built.
            String value = sharedPreferences.getString("debug_fido_deregistration_url", getString(R.string.sb_fido_deregistration_function_url));
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("debug_fido_deregistration_url");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("debug_fido_deregistration_url", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            EditText editText = pref.getEditText();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            pref.setTitle("EndPoint/UrlAuthentication");
            // Third resource-backed entry. Only a non-empty edit overrides the built-in
            // authentication address.
            String value = sharedPreferences.getString("debug_fido_authentication_url", getString(R.string.sb_fido_authentication_url));
            if (!"".equals(value)) {
                pref.setDefaultValue(value);
            }
            pref.setSummary(value.equals("")?"変更しない":value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = o.toString();
                    if ("".equals(value)) {
                        editor.remove("debug_fido_authentication_url");
                        preference.setSummary("変更しない");
                    } else {
                        editor.putString("debug_fido_authentication_url", value);
                        preference.setSummary(o.toString());
                    }
                    editor.apply();
                    return true;
                }
            });
            category.addPreference(pref);
        }{
            // These checkboxes have keys, so the framework saves their checked state under those
            // keys in the default preferences without a listener. The default of false shows them
            // unchecked while the key is absent.
            CheckBoxPreference fidoRegisterPseudoPref = new CheckBoxPreference(activity);
            fidoRegisterPseudoPref.setKey("debug_usepesudo_fid_reg_rp_server");
            fidoRegisterPseudoPref.setTitle("FIDO登録処理を擬似サーバに設定");
            fidoRegisterPseudoPref.setDefaultValue(false);
            category.addPreference(fidoRegisterPseudoPref);

            CheckBoxPreference fidoAuthPseudoPref = new CheckBoxPreference(activity);
            fidoAuthPseudoPref.setKey("debug_usepesudo_fid_auth_rp_server");
            fidoAuthPseudoPref.setTitle("FIDO認証処理を擬似サーバに設定");
            fidoAuthPseudoPref.setDefaultValue(false);
            category.addPreference(fidoAuthPseudoPref);

            CheckBoxPreference fidoDeregPseudoPref = new CheckBoxPreference(activity);
            fidoDeregPseudoPref.setKey("debug_usepesudo_fid_dereg_rp_server");
            fidoDeregPseudoPref.setTitle("FIDO登録解除処理を擬似サーバに設定");
            fidoDeregPseudoPref.setDefaultValue(false);
            category.addPreference(fidoDeregPseudoPref);
        }
        {
            // A plain Preference has no dialog and no key, so this row only displays a derived
            // summary and saves nothing.
            Preference dialog005DateTimePreference = new Preference(activity);
            dialog005DateTimePreference.setTitle("Dialog005表示日時");
            // The stored value is in seconds and the formatter takes milliseconds, so
            // 1,700,000,000 becomes 1,700,000,000,000. A missing key reads as Long.MIN_VALUE, and
            // the summary is then left blank.
            long stored = PreferenceManager.getDefaultSharedPreferences(activity).getLong("SBFidoUtil.PREF_SHOW_DIALOG005_DATETIME", Long.MIN_VALUE);
            long ts = stored == Long.MIN_VALUE ? Long.MIN_VALUE : stored * 1000;
            // The logged figure is the millisecond value after scaling, or Long.MIN_VALUE when
            // nothing is stored.
            AppLogger.debug("lastConnectionDate:" + ts);
            if (ts != Long.MIN_VALUE) {
                // DateFormat.format accepts a Number and reads it as epoch milliseconds. The
                // quoted literals keep the separators fixed. The time zone is the formatter's
                // default, and Locale.JAPAN controls only locale-dependent text such as the zone
                // name.
                dialog005DateTimePreference.setSummary(new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss' 'z", Locale.JAPAN).format(ts));
            }
            category.addPreference(dialog005DateTimePreference);

            // Shows the first date plus a fixed offset, again derived once from the same stored
            // seconds value.
            Preference dialog005AfterNextDaysPreference = new Preference(activity);
            dialog005AfterNextDaysPreference.setTitle("30日後Dialog005表示日時");
            // stored time is in seconds; 2592000 seconds = 30 days
            ts = stored == Long.MIN_VALUE ? Long.MIN_VALUE : (stored + 2592000L) * 1000;
            // This only logs the interval helper's result for the current context; the summary
            // above does not use it.
            AppLogger.debug("interval:" + FidoUtil.getRedisplayInterval(this.getContext()));
            if (ts != Long.MIN_VALUE) {
                dialog005AfterNextDaysPreference.setSummary(new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss' 'z", Locale.JAPAN).format(ts));
            }
            category.addPreference(dialog005AfterNextDaysPreference);

            // Saved by the framework under its key, like the other keyed checkboxes. This row only
            // stores the flag and does nothing else with it here.
            CheckBoxPreference doShortIntervalDialog005Pref = new CheckBoxPreference(activity);
            doShortIntervalDialog005Pref.setKey("SBFidoUtil.PREF_DEBUG_DIALOG_005_SHORT_INTERVAL");
            doShortIntervalDialog005Pref.setTitle("dialog005のインターバルを10分に変更する");
            doShortIntervalDialog005Pref.setDefaultValue(false);
            category.addPreference(doShortIntervalDialog005Pref);

            // A second, separate flag under its own key. Both flags can be checked at once, since
            // nothing here makes them mutually exclusive.
            CheckBoxPreference doShortShortIntervalDialog005Pref = new CheckBoxPreference(activity);
            doShortShortIntervalDialog005Pref.setKey("SBFidoUtil.PREF_DEBUG_DIALOG_005_SHORT_SHORT_INTERVAL");
            doShortShortIntervalDialog005Pref.setTitle("dialog005のインターバルを10秒に変更する");
            doShortShortIntervalDialog005Pref.setDefaultValue(false);
            category.addPreference(doShortShortIntervalDialog005Pref);

        }{
            // Unlike the endpoint entries, this one has a key, so the framework also saves the
            // text; the listener's own write to the same key stores the same value.
            final EditTextPreference pref = new EditTextPreference(activity);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            pref.setTitle("scope");
            pref.setKey("debug_sbid_scope");
            // The summary starts from the scope helper's result, not from a direct read of the
            // key, so it may differ from what the key holds until the first edit.
            String value = AppUtils.getAuthScope(activity);
            pref.setSummary(value);
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // An empty submission is stored as an empty string here; this entry never
                        // removes its key.
                        String value = o.toString();
                        preference.setSummary(value);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("debug_sbid_scope", value);
                        editor.apply();
                        return true;
                    }
                });
                category.addPreference(pref);
        }{
            // No default is set, so while the key is absent the checkbox shows unchecked; its
            // state is saved by the framework under the key. The summary says a restart is needed
            // for the choice to take effect.
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("debug_sbid_use_production_key");
            pref.setTitle("商用client ID/secret");
            pref.setSummary("本番のclient ID/secretを使用する（再起動が必要）");
            category.addPreference(pref);
        }{
            // A plain action row with no key: tapping it changes nothing in preferences itself.
            Preference pref = new Preference(activity);
            pref.setTitle("tokenをクリアする");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uses the activity captured at the top of the method. Returning true marks
                    // the click as handled, so no further click handling runs for this row.
                    AppUtils.getAuthManager(activity).clearTokens();
                    return true;
                }
            });
            category.addPreference(pref);
        }
    }
}
