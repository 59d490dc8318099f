/*
 * Shows the latest bill amount, its billing period and a month header, picked from billing data
 * that AppUtils.loadBillingInfo returns, and adapts a function button, a per-account/per-line
 * switch and error messages to status values stored in the default SharedPreferences. updateView
 * is the single render path: onResume calls it through refresh after restoring the display mode,
 * the update receiver calls it with the connection result, and the switch dialog calls it after
 * changing the mode. Updates are requested by broadcasting an intent, and the receiver registered
 * in onResume and unregistered in onPause stops the spinner and re-renders. The chosen display
 * mode is saved in onPause and read back in onResume.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.norvemex.mb.util.AppUtils;

public class ChargeInfoFragment extends BaseFragment {
    /**
     * Chooses whether the figures come from account-level or line-level data; the value is
     * persisted by its name, so renaming a constant makes an already saved name throw in
     * DisplayMode.valueOf.
     */
    private enum DisplayMode {
        PER_ACCOUNT, PER_LINE
    }
    private DisplayMode displayMode;
    /**
     * Registered only between onResume and onPause; stops the pull-to-refresh spinner and
     * re-renders, treating a missing result extra as connected.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.setRefreshing(false);
            final boolean connected = intent.getBooleanExtra(
                    "jp.norvemex.mb.dtm.EXTRA_CHARGE_INFO_RESULT", true);
            updateView(connected);
        }
    };
    /**
     * Holds the switch dialog so that the row listeners built inside it can dismiss it; each tap
     * on the switch replaces it with a newly created dialog.
     */
    AlertDialog dialog;
    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.MainActivity_charge_info);
    }
    /**
     * Rebuilds the whole screen from stored preferences and the loaded billing data, taking the
     * first matching branch of four: no phone permission, a stored authentication error,
     * displayable billing data while connected, and otherwise a status-code error. Since the same
     * views are reused on every call, each branch must set every view it relies on.
     */
    protected void updateView(final boolean connected) {
        final Context context = activityRef.get();
        // The font is loaded from assets on each call and applied to both the amount and its
        // prefix.
        final Typeface font = Typeface.createFromAsset(context.getAssets(), "graph_tool/mplus-2c-bold_ascii.ttf");
        final TextView chargeInfoHeader = (TextView) findViewByIdSafe(R.id.charge_info_header);
        final TextView amountView =  (TextView)findViewByIdSafe(R.id.charge_info_amount);
        amountView.setTypeface(font);
        final TextView amountPrefixView = (TextView)findViewByIdSafe(R.id.charge_info_amount_prefix);
        amountPrefixView.setTypeface(font);
        final TextView messageView = (TextView)findViewByIdSafe(R.id.charge_info_message);
        final boolean featureRefinedBilling = FeatureFlags.featureRefinedBilling;
        final Button funcButton = (Button) findViewByIdSafe(R.id.func_button);
        // The function button is reset on every render because an earlier error branch may have
        // disabled it or given it another listener; the branches below override only what they
        // need.
        funcButton.setEnabled(true);
        funcButton.setText(R.string.charge_info_func_button);
        funcButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    AppUtils.openUrl(
                            activityRef.get(),
                            UrlConfig.getChargeInfoUrl(context), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final ImageButton switchButton = (ImageButton) findViewByIdSafe(R.id.charge_info_switch);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Three stored values choose the branch: an authentication error status (null when none),
        // the time of the last billing update (Long.MIN_VALUE when never written) and a result
        // flag (false when absent).
        final String accessErrorStatus = prefs.getString("sbid_auth_last_error_status", null);
        final long lastUpdated = prefs.getLong("sbif_billing_updated", Long.MIN_VALUE);
        final boolean serviceErrorStatus = prefs.getBoolean("sbif_summary_result", false);
        // Without the phone permission the button opens this app's page in system settings,
        // addressed by a package: URI built from the package name, and the amount shows a dash.
        if (!hasPhonePermission()) {
            messageView.setText(R.string.error_permission_not_granted);
            funcButton.setText(R.string.func_button_settings);
            funcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.getPackageName())));
                }
            });
            chargeInfoHeader.setText(getString(R.string.charge_info_header_error));
            amountView.setText(getString(R.string.charge_info_amount,  "-"));
            switchButton.setVisibility(View.GONE);
        }else if (accessErrorStatus != null) {
            final String billingErrorCode = prefs.getString("sbid_auth_last_error_description", null);
            final StringBuilder amountSb = new StringBuilder();
            boolean isAllowedCarrierCode = false;
            // The stored error description is compared with each entry of
            // AppUtils.allowedCarrierCodes; a null description skips the loop and so yields the
            // system-error message.
            if (billingErrorCode != null) {
                for (String errorCode : AppUtils.allowedCarrierCodes) {
                    if (errorCode.equals(billingErrorCode)) {
                        isAllowedCarrierCode = true;
                        break;
                    }
                }
            }
            if (isAllowedCarrierCode) {
                amountSb.append(getString(R.string.charge_info_not_supported_plan));
            } else {
                amountSb.append(getString(R.string.charge_info_system_error));
            }
            // The description is shown in parentheses after the message only for the
            // sbid_invalid_user status and only when a description exists; for any other status
            // the message stands alone.
            if ("sbid_invalid_user".equals(accessErrorStatus) && billingErrorCode != null) {
                amountSb.append(String.format(" (%s)", billingErrorCode));
            }
            messageView.setText(amountSb.toString());
            chargeInfoHeader.setText(getString(R.string.charge_info_header_error));
            amountView.setText(getString(R.string.charge_info_amount, "-"));
            switchButton.setVisibility(View.GONE);
            funcButton.setEnabled(false);
        }else if((serviceErrorStatus || lastUpdated == Long.MIN_VALUE) && connected){
            // Integer.MIN_VALUE and a null billMonth mark that no record was found; each path
            // below that finds one assigns amount, billMonth and both dates in the same step.
            int amount = Integer.MIN_VALUE;
            Date billMonth = null, startDate = null, endDate = null;
            messageView.setText("");
            // Decides at the end whether the button is turned into a link to the detail screen;
            // some paths below clear it.
            boolean lastUpdatedMatch = true;
            BillSummary billingInfo = AppUtils.loadBillingInfo(context);
            if (billingInfo != null){
                // Under this flag only account summaries are used, the closed ones with refined
                // billing and the unclosed ones otherwise, and the last array element is taken as
                // the latest. Finding one clears lastUpdatedMatch, so the button keeps its URL
                // action.
                if (FeatureFlags.featureNoUnclosedSummary) {
                    BillingRecord latestRecord = null;
                    BillingRecord[] accountRecords;
                    if (featureRefinedBilling) {
                        accountRecords = billingInfo.getClosedAccountSummaries();
                    } else {
                        accountRecords = billingInfo.getUnclosedAccountSummaries();
                    }
                    if (accountRecords.length > 0) {
                        latestRecord = accountRecords[accountRecords.length - 1];
                        lastUpdatedMatch = false;
                    }
                    if (latestRecord != null) {
                        startDate = latestRecord.getPeriodFrom();
                        endDate = latestRecord.getPeriodTo();
                        amount = latestRecord.getAmount();
                        billMonth = latestRecord.getBillingMonth();
                    }
                } else {
                    // Otherwise the line detail is fetched first: the last closed one under
                    // refined billing (null for an empty array), or the latest unclosed one.
                    MonthlyBill latestAccount = null;
                    if (featureRefinedBilling) {
                        MonthlyBill[] lineInfoMonthly = billingInfo.getClosedLineDetails();
                        if (lineInfoMonthly.length > 0) {
                            latestAccount = lineInfoMonthly[lineInfoMonthly.length - 1];
                        }
                    } else {
                        latestAccount = billingInfo.getLatestUnclosedLineDetail();
                    }
                    // Per-line display under refined billing takes the period from the closed
                    // account summary of the same billing month but the amount from the line's
                    // main group total. If no summary matches or there is no main group, nothing
                    // is assigned and the error header is shown.
                    if (displayMode == DisplayMode.PER_LINE && featureRefinedBilling) {
                        if (latestAccount != null) {
                            BillGroup mainGroup = latestAccount.getMainGroup();
                            BillingRecord accountRecord = null;
                            for (BillingRecord record : billingInfo.getClosedAccountSummaries()) {
                                if (latestAccount.getBillingMonth().equals(record.getBillingMonth())) {
                                    accountRecord = record;
                                    break;
                                }
                            }
                            if (accountRecord != null && mainGroup != null) {
                                startDate = accountRecord.getPeriodFrom();
                                endDate = accountRecord.getPeriodTo();
                                amount = mainGroup.getTotalAmount();
                                billMonth = latestAccount.getBillingMonth();
                            }
                        }
                    } else {
                        BillingRecord latestRecord = null;
                        // Refined billing uses the closed account summary whose month equals the
                        // line detail's month; with no line detail or no match, latestRecord stays
                        // null.
                        if (featureRefinedBilling) {
                            BillingRecord[] records = billingInfo.getClosedAccountSummaries();
                            if (records.length > 0 && latestAccount != null) {
                                for (BillingRecord record : records) {
                                    if (latestAccount.getBillingMonth().equals(record.getBillingMonth())) {
                                        latestRecord = record;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Without refined billing the mode picks account or line summaries and
                            // the last one is used. lastUpdatedMatch is cleared when there is no
                            // line detail or when its month differs from that summary's month.
                            BillingRecord[] records;
                            if (displayMode == DisplayMode.PER_ACCOUNT) {
                                records = billingInfo.getUnclosedAccountSummaries();
                            } else {
                                records = billingInfo.getUnclosedLineSummaries();
                            }
                            if (records.length > 0) {
                                latestRecord = records[records.length - 1];
                                if (!(latestAccount != null && latestRecord.getBillingMonth().equals(latestAccount.getBillingMonth()))) {
                                    lastUpdatedMatch = false;
                                }
                            }
                        }
                        if (latestRecord != null) {
                            amount = latestRecord.getAmount();
                            billMonth = latestRecord.getBillingMonth();
                            startDate = latestRecord.getPeriodFrom();
                            endDate = latestRecord.getPeriodTo();
                        }
                    }
                }
            }
            // A record is shown only if one was found and the last update is under 60 days old.
            // With lastUpdated at Long.MIN_VALUE the sum stays hugely negative, so the test fails;
            // there is no overflow, because a positive amount is added.
            if (amount != Integer.MIN_VALUE && billMonth != null &&
                    lastUpdated + DateUtils.DAY_IN_MILLIS * 60 > System.currentTimeMillis()) {
                Calendar dateCal = Calendar.getInstance();
                boolean isChangedRecord;
                dateCal.setTime(billMonth);
                if (featureRefinedBilling) {
                    // Calendar.MONTH is zero-based, so a billing month in the third month of the
                    // year gives 2, and the header shows "3".
                    chargeInfoHeader.setText(getString(R.string.charge_info_header_closed, String.valueOf(dateCal.get(Calendar.MONTH) + 1)));
                    // The change flag that matches the closed or unclosed data decides below
                    // whether the switch and the multi-contract notice are offered.
                    isChangedRecord = billingInfo.hasClosedAmountChange();
                } else {
                    chargeInfoHeader.setText(getString(R.string.charge_info_header_unclosed, String.valueOf(dateCal.get(Calendar.MONTH) + 1)));
                    isChangedRecord = billingInfo.hasUnclosedAmountChange();
                }
                if (displayMode == DisplayMode.PER_ACCOUNT) {
                    switchButton.setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.ic_bill_multiple));
                } else {
                    switchButton.setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.ic_bill_single));
                }
                if (isChangedRecord) {
                    // side menu layout shows the switch at once, the other layout keeps it hidden until revealed
                    if (LayoutModePreference.getLayoutMode(context) == 1) {
                        switchButton.setVisibility(View.VISIBLE);
                    } else if (switchButton.getVisibility() != View.VISIBLE) {
                        switchButton.setVisibility(View.INVISIBLE);
                    }
                    switchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog opens only while the button is VISIBLE, so a switch left
                            // INVISIBLE in the other layout does nothing here.
                            if (v.getVisibility() == View.VISIBLE) {
                                LinearLayout rootLayout = new LinearLayout(context);
                                rootLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT)
                                );
                                View.inflate(context, R.layout.dialog_charge_info_switcher, rootLayout);
                                ((TextView)rootLayout.findViewById(R.id.text_msisdn)).setText(billingInfo.getMsisdn());
                                if (displayMode == DisplayMode.PER_ACCOUNT) {
                                    ((RadioButton)rootLayout.findViewById(R.id.radio_per_account)).setChecked(true);
                                } else {
                                    ((RadioButton)rootLayout.findViewById(R.id.radio_per_line)).setChecked(true);
                                }
                                rootLayout.findViewById(R.id.per_account).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        displayMode = DisplayMode.PER_ACCOUNT;
                                        refresh();
                                        dialog.dismiss();
                                    }
                                });
                                rootLayout.findViewById(R.id.per_line).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        displayMode = DisplayMode.PER_LINE;
                                        refresh();
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.charge_info_switch_dialog_title).setView(rootLayout);
                                // dialog is assigned before show so that the row listeners, which
                                // run later, dismiss this same instance.
                                dialog = builder.create();

                                dialog.show();
                            }
                        }
                    });
                } else {
                    // Without an amount change there is nothing to switch, so the button is
                    // removed and its listener cleared; this stops a listener from an earlier
                    // render from still firing.
                    switchButton.setVisibility(View.GONE);
                    switchButton.setOnClickListener(null);
                }
                // Locale.US with %1$,3d groups thousands with commas and pads to at least three
                // characters, e.g. 12345 becomes "12,345" and 5 becomes "  5".
                amountView.setText(getString(R.string.charge_info_amount, String.format(Locale.US, "%1$,3d", amount)));
                // startDate and endDate were assigned together with the amount that the check
                // above accepted; months are again shifted by one for display.
                Calendar startDateCal = Calendar.getInstance();
                startDateCal.setTime(startDate);
                Calendar endDateCal = Calendar.getInstance();
                endDateCal.setTime(endDate);
                messageView.setText(getString(R.string.charge_info_duration,
                        startDateCal.get(Calendar.MONTH) + 1, startDateCal.get(Calendar.DAY_OF_MONTH),
                        endDateCal.get(Calendar.MONTH) + 1, endDateCal.get(Calendar.DAY_OF_MONTH)));
                // Only a matched record turns the button into a link to the detail screen;
                // otherwise it keeps the URL action set at the top.
                if (lastUpdatedMatch) {
                    // detail button
                    final boolean changed = isChangedRecord;
                    funcButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The notice preference is read on each tap, so a dismissal saved from
                            // the dialog applies from the next tap on. The notice appears only
                            // when amounts changed.
                            final boolean dismissNotice = prefs.getBoolean("sbif_billing_multiple_contract_notice", false);
                            if (changed && !dismissNotice) {
                                final LinearLayout rootLayout = new LinearLayout(context);
                                rootLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT)
                                );
                                View.inflate(context, R.layout.dialog_charge_info_multi_contract_notice, rootLayout);
                                final CheckBox dismissBox = (CheckBox) rootLayout.findViewById(R.id.dismiss);
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.charge_info_multi_contract_notice_title)
                                        .setView(rootLayout)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dismissal is stored only if the box is
                                                // checked, and OK opens the detail screen either
                                                // way; closing the dialog without OK opens nothing.
                                                if (dismissBox.isChecked()) {
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("sbif_billing_multiple_contract_notice", true);
                                                    editor.apply();
                                                }
                                                startActivity(new Intent(activityRef.get(), ChargeDetailInfoActivity.class));
                                            }
                                        }).show();
                            } else {
                                startActivity(new Intent(activityRef.get(), ChargeDetailInfoActivity.class));
                            }
                        }
                    });
                }
            } else {
                chargeInfoHeader.setText(getString(R.string.charge_info_header_error));
                amountView.setText(getString(R.string.charge_info_amount, "-"));
                switchButton.setVisibility(View.GONE);
            }
        } else {
            // The last branch reports the stored status code. While connected the Activity turns
            // it into a message, and only codes 8101, 8202 and 8203 get a retry button; any other
            // code, or a lost connection, disables the button.
            final String errorCode = prefs.getString("sbif_billing_status_code", null);
            StringBuilder messageSb = new StringBuilder();
            if (connected) {
                messageSb.append(((DataUsageBaseActivity)activityRef.get()).getErrorMessage(errorCode));
                if ("8101".equals(errorCode) || "8202".equals(errorCode) || "8203".equals(errorCode)){
                    funcButton.setText(R.string.charge_info_func_refresh);
                    funcButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry requests an update by broadcast and shows the spinner, which
                            // updateReceiver stops when the result arrives.
                            activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.REQUEST_UPDATE_CHARGE_INFO"));
                            swipeRefresh.setRefreshing(true);
                        }
                    });
                } else {
                    funcButton.setEnabled(false);
                }
            } else {
                messageSb.append(getString(R.string.charge_info_connection_error));
                funcButton.setEnabled(false);
            }
            messageView.setText(messageSb.toString());
            chargeInfoHeader.setText(getString(R.string.charge_info_header_error));
            amountView.setText(getString(R.string.charge_info_amount, "-"));
            switchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Re-renders assuming a connection; used after resume and after a mode change in the switch
     * dialog.
     */
    protected void refresh() {
        updateView(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is inflated once and kept, so the setup below, listeners included, runs only on
        // the first call, and later calls return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_charge_info, container, false);
            // toolBar title
            final Toolbar toolbar = (Toolbar) findViewByIdSafe(R.id.toolBar);
            toolbar.setTitle(R.string.charge_info_title);
            swipeRefresh = (SwipeRefreshLayout) findViewByIdSafe(R.id.swipe_refresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh requests an update by broadcast and logs an analytics event;
                    // the spinner it starts is stopped by updateReceiver.
                    activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.REQUEST_UPDATE_CHARGE_INFO"));
                    AppUtils.sendGaEvent(activityRef.get().getApplication(), "手動更新", "料金画面の更新");
                }

            });
            findViewByIdSafe(R.id.help_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(v.getContext()).setTitle(R.string.charge_info_notice_title).setMessage(R.string.charge_info_notice_body)
                            .setPositiveButton(R.string.ok, null).show();
                }
            });
            // Layout mode 1 keeps pull-to-refresh and the action bar. Any other mode disables
            // them, hides the help and switch buttons at zero alpha, reports both ids to the
            // listener, and forwards taps on the base panel to the listener.
            if (LayoutModePreference.getLayoutMode(activityRef.get()) == 1) {
                findViewByIdSafe(R.id.indicator_spacer).setVisibility(View.VISIBLE);
            } else {
                swipeRefresh.setEnabled(false);
                findViewByIdSafe(R.id.action_bar).setVisibility(View.GONE);
                final View helpButton = findViewByIdSafe(R.id.help_button);
                helpButton.setAlpha(0f);
                helpButton.setVisibility(View.INVISIBLE);
                final View switchButton = findViewByIdSafe(R.id.charge_info_switch);
                switchButton.setAlpha(0f);
                switchButton.setVisibility(View.INVISIBLE);
                if (listener != null){
                    listener.onPageChanged(R.id.help_button, true);
                    listener.onPageChanged(R.id.charge_info_switch, true);
                }
                findViewByIdSafe(R.id.base_panel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onHeaderClicked(view);
                        }
                    }
                });
            }
            // Applied after both layout branches, so this flag hides the help button whichever
            // branch ran.
            if (FeatureFlags.featureNoUnclosedSummary) {
                findViewByIdSafe(R.id.help_button).setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        final Context context = activityRef.get();
        // Unregistering pairs with the registration in onResume; displayMode has been set there
        // before any pause, so name() has a value to save.
        context.unregisterReceiver(updateReceiver);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sbif_billing_display_mode", displayMode.name());
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = activityRef.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The mode is restored before refresh so that the first render already uses it; with
        // nothing saved it starts per account.
        final String displayModeName = prefs.getString("sbif_billing_display_mode", null);
        if (displayModeName != null) {
            displayMode = DisplayMode.valueOf(displayModeName);
        } else {
            displayMode = DisplayMode.PER_ACCOUNT;
        }
        refresh();
        // Registered after the first render. If the Activity reports no billing task running, a
        // spinner left on is switched off so it does not keep spinning with no update in progress.
        context.registerReceiver(updateReceiver, new IntentFilter("jp.norvemex.mb.dtm.CHARGE_INFO_UPDATED"));
        if (!((DataUsageBaseActivity)context).isBillingInfoTaskRunning()) {
            swipeRefresh.setRefreshing(false);
        }
        // In layout mode 1 the toolbar gets a menu icon, and tapping it broadcasts an intent
        // asking to open the drawer.
        if (LayoutModePreference.getLayoutMode(activityRef.get()) == 1) {
            findViewByIdSafe(R.id.action_bar_spacer).setVisibility(View.GONE);
            final Toolbar toolbar = (Toolbar) findViewByIdSafe(R.id.toolBar);
            toolbar.setNavigationIcon(jp.norvemex.mb.dtm.R.drawable.ic_menu_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.MainActivity.INTENT_OPEN_DRAWER"));
                }
            });
        }
    }
}
