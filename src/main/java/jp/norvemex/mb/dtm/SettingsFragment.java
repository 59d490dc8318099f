/*
 * Builds the settings screen from the info_and_pref preference XML and wires each entry to its
 * action: version summary, layout chooser, a switch that hands fingerprint registration or
 * deregistration to SBFidoManager, clearing notifications, license info, and terms of use shown in
 * ZoneWhiteWebViewActivity. onCreate loads the preferences, the onAttach overloads keep a weak
 * reference to the host activity, and onActivityCreated then looks entries up by key and attaches
 * listeners, so it relies on onCreate having run first. The switch never flips from the user's
 * toggle; its checked state is derived only from whether a provider id is stored, through
 * refreshFidoSetting. The fidoPending and busy flags drop repeated taps for a short time after the
 * first.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.sbfido.FIDOAPSBSDK;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set by both onAttach overloads and read when the clear-notifications entry is tapped; being
     * weak, get() can return null once the activity is gone.
     */
    WeakReference<Activity> activityRef;
    /**
     * True for 500 ms after a clear-notifications tap; onCreate resets it to false.
     */
    boolean busy;
    /**
     * True for 1000 ms after a change of the fingerprint switch; while set, further changes are
     * rejected.
     */
    private boolean fidoPending = false;

    /**
     * Syncs the switch with stored state: checked only when "id_provider_id" has a value, so a
     * missing key (null) shows it off. Needs an attached activity to reach the default
     * preferences.
     */
    public void refreshFidoSetting() {
        Activity activity = getActivity();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String providerId = pref.getString("id_provider_id", null);
        SwitchPreference fidoSwitch = (SwitchPreference) findPreference("fido_setting");
        fidoSwitch.setChecked(providerId != null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity hostActivity = getActivity();

        Preference prefVersion = findPreference("app_version");
        String versionName = AppUtils.getVersionName(hostActivity);
        prefVersion.setSummary(versionName);

        Preference prefLayoutMode = findPreference("main_layout");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        boolean prepaid = pref.getBoolean("my_softbank_prepaid_contract", false);
        // On a prepaid contract the layout entry is both removed from the screen and disabled;
        // otherwise it shows the current layout label and opens LayoutChooserActivity on tap.
        if (prepaid) {
            getPreferenceScreen().removePreference(prefLayoutMode);
            prefLayoutMode.setEnabled(false);
        } else {
            prefLayoutMode.setSummary(LayoutModePreference.getLayoutModeLabel(hostActivity));
            prefLayoutMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(hostActivity, LayoutChooserActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }


        // Used as the return and result-post activity in the extras sent to SBFidoManager.
        final String activityName = AppSettingActivity.class.getName();

        SwitchPreference fidoSwitch = (SwitchPreference) findPreference("fido_setting");
        // Sets the initial checked state from storage before the change listener is attached.
        refreshFidoSetting();
        fidoSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference fidoPreference, Object newValue) {
                // Returning false rejects the toggle, so a tap during the pending window leaves
                // the switch as it was.
                if(fidoPending) {
                    return false;
                }
                fidoPending = true;
                // 連打防止
                Handler handler = new Handler();
                // Example: taps at 0 ms and 300 ms; the second sees fidoPending true and is
                // ignored, and a tap after 1000 ms is handled again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fidoPending = false;
                    }
                }, 1000L);
                // The SDK is initialized on every change, before either the off or the on path.
                FIDOAPSBSDK.initialize(hostActivity, true);
                // A false newValue means the user is turning the switch off, which leads to
                // deregistration after confirmation.
                if (!(Boolean) newValue) {
                    FingerprintManager fingerprintManager = (FingerprintManager) hostActivity.getSystemService(Context.FINGERPRINT_SERVICE);
                    boolean fidoVisible = false;
                    // Fingerprint counts as usable only when the USE_FINGERPRINT permission is
                    // granted, the manager exists and at least one fingerprint is enrolled; in any
                    // other case only dialog 003 is shown.
                    if (hostActivity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        fidoVisible = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
                    }
                    AppLogger.debug("has finger print on device:" + fidoVisible);
                    if (!fidoVisible) {
                        FidoUtil.createDialog003(hostActivity, null);
                    } else {
                        // 登録解除の確認
                        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                        builder.setTitle(R.string.dialog_011_title).setMessage(R.string.dialog_011_msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ZoneApplication application = (ZoneApplication) hostActivity.getApplication();
                                        // Deregistration keeps the application alive across the
                                        // SBFidoManager round trip, while the authentication path
                                        // below sets keep-alive to false.
                                        application.setKeepAlive(true);
                                        application.setSessionId(AppSettingActivity.class.getName());
                                        Intent i = new Intent(hostActivity, SBFidoManager.class);
                                        i.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_DEREGISTRATION");
                                        i.putExtra("SBFidoManager.fromActivity", AppSettingActivity.class.getName());
                                        i.putExtra("SBFidoManager.returnPackage", "jp.norvemex.mb.dtm");
                                        i.putExtra("SBFidoManager.returnActivity", activityName);
                                        i.putExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME", activityName);
                                        i.putExtra("SBFidoManager.prompt", new String[]{"login consent"});
                                        startActivity(i);
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                    }
                    // Both branches return false, so the switch never changes here; it only
                    // follows the stored provider id when refreshFidoSetting runs again.
                    return false;
                } else {
                    FingerprintManager fingerprintManager = (FingerprintManager) hostActivity.getSystemService(Context.FINGERPRINT_SERVICE);
                    boolean fidoVisible = false;
                    if (hostActivity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        fidoVisible = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
                    }
                    AppLogger.debug("has finger print on device:" + fidoVisible);
                    if (!fidoVisible) {
                        FidoUtil.createDialog003(hostActivity, null);
                    } else {
                        ZoneApplication application = (ZoneApplication) hostActivity.getApplication();
                        application.setKeepAlive(false);
                        application.setSessionId(AppSettingActivity.class.getName());
                        Intent i = new Intent(hostActivity, SBFidoManager.class);
                        i.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_AUTHENTICATION");
                        i.putExtra("SBFidoManager.fromActivity", AppSettingActivity.class.getName());
                        i.putExtra("SBFidoManager.returnPackage", "jp.norvemex.mb.dtm");
                        i.putExtra("SBFidoManager.returnActivity", activityName);
                        i.putExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME", activityName);
                        i.putExtra("SBFidoManager.prompt", new String[]{"login consent"});
                        startActivity(i);
                    }
                    return false;
                }
            }
        });

        // The listener is attached first, but on a prepaid contract the switch is removed from the
        // screen so it cannot be used.
        if (pref.getBoolean("my_softbank_prepaid_contract", false)) {
            getPreferenceScreen().removePreference(fidoSwitch);
        }


        final Preference clearNotificationsPreference = findPreference("clear_notifications");
        String control_limit = AppUtils.getLastControlLimit(hostActivity);
        // Without a stored last control limit (null or empty) the entry stays disabled and gets no
        // click listener.
        if (control_limit == null || "".equals(control_limit)) {
            clearNotificationsPreference.setEnabled(false);
        } else {
            clearNotificationsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true while busy consumes the tap without opening a second dialog.
                    if(busy) {
                        return true;
                    }
                    busy = true;
                    // 連打防止
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                        }
                    }, 500L);
                    // Taken from the weak reference captured in onAttach rather than from
                    // hostActivity.
                    final Activity activity = activityRef.get();
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                    builder.setMessage(R.string.pref_clear_notifications_confirmation)
                           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   // Notifications are cancelled and the stored control limit
                                   // reset before the entry is disabled, so the action cannot be
                                   // repeated until the screen is rebuilt.
                                   AppUtils.cancelAllNotifications(activity);
                                   AppUtils.resetControlLimitStore(activity);

                                   clearNotificationsPreference.setEnabled(false);
                                   Context context = activity;
                                   int duration = Toast.LENGTH_SHORT;
                                   Toast toast = Toast.makeText(context, R.string.pref_clear_notifications_done, duration);
                                   toast.show();
                               }
                           }).setNegativeButton(R.string.cancel, null);
                    builder.show();
                    return true;
                }
            });
        }

        Preference prefLicenseInfo = findPreference("license_info");
        prefLicenseInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(hostActivity, LicenseInfoActivity.class);
                startActivity(i);
                return true;
            }
        });

        Preference termsOfUse = findPreference("terms_of_use");
        termsOfUse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the local terms-of-use URL from resources inside the in-app web view
                // instead of an external browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass(hostActivity, ZoneWhiteWebViewActivity.class);
                i.setData(Uri.parse(hostActivity.getString(R.string.zone_terms_of_use_local_url)));
                if (null != i) {
                    startActivity(i);
                }
                return true;
            }
        });
    }

    /**
     * Older platform versions call this Activity overload, newer ones the Context overload below;
     * both keep activityRef filled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored, so activityRef is left unchanged for any other
        // context type.
        if (context instanceof Activity) {
            activityRef = new WeakReference<>((Activity) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be loaded here so that findPreference in onActivityCreated can find
        // each key.
        addPreferencesFromResource(R.xml.info_and_pref);

        busy = false;
    }
}
