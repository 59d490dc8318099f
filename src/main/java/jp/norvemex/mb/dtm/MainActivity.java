/*
 * Main screen of the app: it decides on every launch or new intent whether to send the user to a
 * splash, tutorial, login, prepaid or layout-chooser screen, or to show its own content.
 * handleIntent is the central router; handleSequence picks a tutorial sequence, and setupContent
 * builds either a swipeable pager of info fragments or a single list-mode fragment, based on the
 * saved layout mode (1 pager, 2 list, -1 unselected). Broadcast receivers registered in onCreate
 * and removed in onDestroy react to FIDO token results, update notices, drawer requests, finish
 * requests and configuration changes. Fields such as pendingIntent, webPageUrl and
 * fidoRegistRequested carry state from intent handling into onResume, which opens deferred screens
 * and may offer the authentication dialog. PageTracker times each visible screen and reports it to
 * the Analytics tracker.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.sbfido.FIDOAPSBSDK;

public class MainActivity extends BaseDrawerActivity {
    /**
     * Stays null unless setupContent runs in pager mode (layout mode 1); onResume and the
     * speed-limit branch of handleIntent check for null before using it.
     */
    ViewPager pager;
    MainActivity.MainPagerAdapter pagerAdapter;
    ViewPagerIndicator indicator;

    final int modePager = 1;
    final int modeNone = 0;
    final int modeList = 1;
    final int modeCount = 2;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used as the staleness threshold for billing,
     * point-info and data-usage refreshes.
     */
    final long ONE_DAY_MS = 1000 * 60 * 60 * 24; // 24時間
    /**
     * Created in onCreate before handleIntent runs, because the pager listener and onPause both
     * call it.
     */
    MainActivity.PageTracker pageTracker;
    int retryCount = 0;
    /**
     * Set by setupContent once a layout has been built. It stops a second build, and it gates
     * screen-view reporting in onPause and notice clearing in onResume. It stays false when no
     * layout is selected.
     */
    boolean contentReady = false;
    /**
     * Makes refreshInfoOnce act only once per activity instance. It also keeps onResume from
     * making its own data-usage request until that first refresh has happened.
     */
    boolean resumeChecked = false;
    /**
     * Overlay screen taken from the launching intent and checked by checkedOverlayIntent. onResume
     * starts it once, then clears it.
     */
    Intent pendingIntent = null;
    /**
     * Web page passed in the launching intent. onResume opens it with authentication, then clears
     * it so it opens only once.
     */
    String webPageUrl = null;
    /**
     * Set by onFidoRegistered and cleared by handleFidoResult. While it is true, onResume does not
     * show the auth dialog, and a successful token result restarts this activity with the
     * FIDO-registration extras.
     */
    boolean fidoRegistRequested = false;
    /**
     * Set when a MAIN launch passes the splash check. exitApp reads it to skip finishing once,
     * then resets it.
     */
    boolean loginCompleted = false;

    /**
     * Measures how long each screen stays visible. The name of the screen being left is sent only
     * when the next screen is set, so each hit carries the previous screen's duration.
     */
    class PageTracker {
        private long screenStartTime = 0;
        private String screenName;

        public PageTracker() {
            startTracking();
        }

        /**
         * Restarts the duration clock. Every screen change calls this right after setScreen, so
         * durations are measured from the switch.
         */
        void markStart() {
            screenStartTime = System.currentTimeMillis() ;
        }

        /**
         * Keeps the local name and the shared Analytics tracker's screen name in step. Passing
         * null clears both, and sendScreenView then skips the hit.
         */
        void setScreen(String screen) {
            screenName = screen;
            ((ZoneApplication) getApplication()).getTracker().setScreenName(screenName);
        }

        /**
         * Clears the screen name, so a sendScreenView that follows right away sends nothing until
         * a real screen has been set.
         */
        void startTracking() {
            setScreen(null);
            markStart();
        }

        /**
         * Sends a screen view for the screen being left, then switches to the new screen. With no
         * previous screen (null), no hit is sent, but the switch and clock reset still happen.
         */
        void sendScreenView(String screen) {
            if (screenName != null) {
                long now = System.currentTimeMillis();
                // Time spent on the screen being left, e.g. opened at 10,000 ms and left at 25,000
                // ms gives 15,000 ms.
                long spentTime = now - screenStartTime;
                AppLogger.debug("GAv4", "Category Page Duration : " + spentTime + " ms");

                Tracker t = ((ZoneApplication) getApplication()).getTracker();

                // The name is set again on the shared tracker, because the tracker's screen name
                // may have been changed elsewhere since setScreen.
                t.setScreenName(screenName);
                HitBuilders.ScreenViewBuilder b = new HitBuilders.ScreenViewBuilder();
                b.setCustomDimension(
                        getResources().getInteger(R.integer.zone_ga_custom_dimension_build_model),
                        AppUtils.getDeviceModel(getApplicationContext())
                );
                // Marks whether the visit met or passed the configured upper limit. It is sent as
                // "1" or "0", e.g. 15,000 ms against a 10,000 ms limit gives "1".
                boolean is_over = spentTime >= AppUtils.getGaCategoryPvUpperLimit(getApplicationContext());
                b.setCustomDimension(
                        getResources().getInteger(R.integer.zone_ga_custom_dimension_category_pv_upper_limit),
                        boolToString(is_over));
                // Logged-in state for the hit counts as true when a refresh token is stored, not
                // when the access token is valid.
                boolean logined = AppUtils.hasRefreshToken(getApplicationContext());
                b.setCustomDimension(
                        getResources().getInteger(R.integer.zone_ga_custom_dimension_sso_logged_in),
                        boolToString(logined));
                t.send(b.build());
            }
            // Runs whether or not a hit was sent, so the tracker always moves on to the new
            // screen.
            setScreen(screen);
            markStart();
        }
    }

    /**
     * Registered for system configuration changes. It saves the density in use at that moment, so
     * the next checkDpiChange compares against it.
     */
    BroadcastReceiver configChangeReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("THIS:" + this.toString() + " config change!!"
                    + " mLastDPI:" + AppUtils.getLastDpi(context) );
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            AppUtils.savePixelDensity(context, metrics.densityDpi);
        }

    };

    /**
     * Closes this activity and removes its task when another part of the app broadcasts the
     * finish-and-remove-task action.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishAndRemoveTask ();
        }
    };

    /**
     * Handles the local broadcast sent after a token request. On error it shows a dialog and
     * stops. On success it clears stored auth errors, refreshes billing and, when stale, point
     * info, then restarts this activity if a FIDO registration is pending.
     */
    private BroadcastReceiver fidoResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.flush();
            String tokenResultPostActivity = intent.getStringExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME");
            AppLogger.debug(String.format("tokenResultPostActivity: %s", tokenResultPostActivity));
            // Drops results meant for another activity. A missing extra (null) also fails this
            // check.
            if (!MainActivity.class.getName().equals(tokenResultPostActivity)) {
                // 自分が設定した Activity でないなら処理しない
                return;
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String action = intent.getAction();
            AppLogger.debug("action: " + action);
            if ("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT".equals(action)) {
                String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
                String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");
                if (null != errorCode) {
                    AppLogger.error("SSO error: " + SsoException.getErrorMessage(errorCode, errorDescription));
                    // Charge-info listeners are still notified on failure, so screens waiting on
                    // the result can update their state.
                    notifyChargeInfoUpdated();
                    FidoUtil.createDialog(MainActivity.this, errorCode, errorDescription, null);
                    AppLogger.debug("My SoftBank login failed?");
                    return;
                }

                // エラーコードをクリアする
                SharedPreferences.Editor editor = pref.edit();
                // The stored auth error and the forced-login flag are cleared only on success. A
                // failed attempt keeps them for later checks.
                editor.remove("sbid_auth_last_error_status");
                editor.remove("sbid_auth_last_error_description");
                editor.putBoolean("sbid_auth_need_force_login", false);
                editor.apply();
                AppUtils.logAuthState(getApplicationContext());

                requestBillingInfo();

                // ポイント情報の要求
                long lastInfoReceivedMills = pref.getLong("sbif_point_info_updated", Long.MIN_VALUE);
                if (lastInfoReceivedMills + ONE_DAY_MS < System.currentTimeMillis()) {
                    requestPointInfo();
                }

                // The relaunch uses CLEAR_TOP so the existing MainActivity receives it in
                // onNewIntent. There, handleIntent sees both the toast and FIDO-register extras
                // and starts registration after the login-complete toast.
                if (fidoRegistRequested) {
                    Intent i2 = new Intent(getApplicationContext(), MainActivity.class);
                    i2.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", true);
                    i2.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LOGINED_TOAST", true);
                    i2.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REQUEST_FIDO_REGIST", true);
                    i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i2);
                }
            }
        }
    };

    /**
     * Shows the update notice when an update-available broadcast arrives. onResume shows the same
     * notice if an update was already flagged.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLatestVersionNotice();
        }
    };

    /**
     * Lets other screens open this activity's navigation drawer through a broadcast.
     */
    private BroadcastReceiver drawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            drawerLayout.openDrawer(Gravity.START);
        }
    };

    /**
     * Runs when the app returns to the foreground. It first reloads the activity if the screen
     * density changed. If a layout is selected and the user has a valid access token or a refresh
     * token, it requests billing info on the app's first run.
     */
    ForegroundTracker.ForegroundListener sessionListener = new ForegroundTracker.ForegroundListener() {
        @Override
        public void onForeground() {
            checkDpiChange();
            AppLogger.flush();
            if (-1 != LayoutModePreference.getLayoutMode(MainActivity.this )) {
                AccessToken at = AccessToken.getInstance();
                if (at.isAccessTokenValid() || at.getRefreshToken() != null) {
                    if (app.isFirstRun()) {
                        AppLogger.flush();
                        requestBillingInfo();
                    }
                }
            }
        }

        @Override
        public void onBackground() {
        }

    };

    /**
     * First call per instance only. The intent extra defaults to true, so billing and data usage
     * are refreshed unless the launcher explicitly passed false (as the layout-changed restart
     * can). With no data connection nothing is requested, yet the check is still marked done.
     */
    private void refreshInfoOnce() {
        if (!resumeChecked) {
            if (getIntent().getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", true)) {
                if (AppUtils.isDataConnected(this)) {
                    requestBillingInfo();
                    onDataUsageRequest();
                }
            }
            resumeChecked = true;
        }
    }

    /**
     * Builds the main content once, according to the saved layout mode. It also schedules the feed
     * refresh and background update on every call that passes the guard. With no layout selected,
     * contentReady stays false, so a later call tries again.
     */
    private void setupContent() {
        if (contentReady) {
            return;
        }

        FeedRefreshIntentService.scheduleRefresh(getApplicationContext());
        ZoneAutoUpdateService.startUpdateInBackground(getApplicationContext());

        switch (LayoutModePreference.getLayoutMode(this)) {
            case 1:
                contentReady = true;
                findViewById(R.id.listModeViewBox).setVisibility(View.GONE);
                pager = (ViewPager) findViewById(R.id.pager);
                pager.setVisibility(View.VISIBLE);
                // The listener is added before the adapter is set. Each page change moves the
                // indicator, retitles the activity and closes the Analytics interval for the
                // previous page.
                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int i) {
                        super.onPageSelected(i);
                        indicator.setCurrentItem(i);
                        setTitle (pagerAdapter.getPageTitle(i));
                        pageTracker.sendScreenView(getTitle().toString());
                    }
                });

                pagerAdapter = new MainActivity.MainPagerAdapter(this.getFragmentManager());
                pagerAdapter.addFragment(new DataUsageFragment());
                pagerAdapter.addFragment(new ChargeInfoFragment());
                // The point-info page is added only when featureFour is off, so the pager holds
                // either two or three pages.
                if (!FeatureFlags.featureFour) {
                    pagerAdapter.addFragment(new PointInfoFragment());
                }
                indicator = (ViewPagerIndicator) findViewById(R.id.indicator);
                // The indicator receives the real page count and the per-page colours in page
                // order.
                indicator.setPages(
                        pagerAdapter.getCount(),
                        new int[] {
                                R.color.data_usage_indicator_color,
                                R.color.charge_info_indicator_color,
                                R.color.point_info_pager_indicator
                        });
                indicator.setCurrentItem(0);
                pager.setAdapter(pagerAdapter);

                // The transformer gets the adapter so it can look up the pages while the user
                // swipes.
                PagerBackgroundTransformer transformer = new PagerBackgroundTransformer();
                transformer.setPagerAdapter(pagerAdapter);
                pager.setPageTransformer(false, transformer);
                break;
            // List mode: the pager is hidden and a single ListModeFragment fills the list
            // container. The action button opens the drawer.
            case 2:
                contentReady = true;
                findViewById(R.id.pager).setVisibility(View.GONE);
                findViewById(R.id.listModeViewBox).setVisibility(View.VISIBLE);
                View actionbar_layout = findViewById(R.id.actionButton);
                actionbar_layout.setVisibility(View.VISIBLE);
                actionbar_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                });

                getFragmentManager().beginTransaction().replace(R.id.listModeViewBox, new ListModeFragment()).commit();
                setTitle(R.string.MainActivity_list_mode);
                break;
            // No layout chosen (e.g. -1): a logged-in user is sent to pick one, and a user who is
            // not logged in gets no content here.
            default:
                boolean logined = AppUtils.hasRefreshToken(this);
                if(logined) {
                    Intent intent = new Intent(this, LayoutChooserActivity.class);
                    startActivity(intent);
                }
                break;
        }

        // The drawer link opens a web page that matches what the user is looking at. In pager mode
        // it uses the current page index; otherwise it uses the list mode saved by ListModePager.
        // Indices 0, 1 and 2 map to data, charge and point pages, and any other value opens the
        // top page.
        drawerLayout.findViewById(R.id.drawer_my_softbank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;

                if (LayoutModePreference.getLayoutMode(MainActivity.this) == 1) {
                    switch (pager.getCurrentItem()) {
                        case 0:
                            url = UrlConfig.getDataUrl(MainActivity.this);
                            break;
                        case 1:
                            url = UrlConfig.getChargeInfoUrl(getApplicationContext());
                            break;
                        case 2:
                            url = UrlConfig.getPointInfoUrl(MainActivity.this);
                            break;
                        default:
                            url = UrlConfig.getTopUrl(getCoreService());
                            break;
                    }
                } else {
                    switch (ListModePager.getSavedMode(MainActivity.this)) {
                        case 0:
                            url = UrlConfig.getDataUrl(MainActivity.this);
                            break;
                        case 1:
                            url = UrlConfig.getChargeInfoUrl(getApplicationContext());
                            break;
                        case 2:
                            url = UrlConfig.getPointInfoUrl(MainActivity.this);
                            break;
                        default:
                            url = UrlConfig.getTopUrl(getCoreService());
                            break;
                    }
                }
                // The URL is opened without authentication. Any failure while opening is only
                // printed, so the drawer click never crashes the activity.
                boolean auth = false;

                try {
                    AppUtils.openUrl(MainActivity.this, url, auth);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPhonePermission() {
        // 権限が必要か確認し、不許可のものを配列に登録
        String[] permissions = buildPermissionList();
        // null は権限許可済みという事
        if (permissions != null) {
            // startBlocked stays true until onRequestPermissionsResult clears it. The request code
            // 1 here must match the one checked there.
            startBlocked = true;
            requestPermissions(permissions, 1);
        }
    }

    /**
     * Returns only the permissions not yet granted, or null when none are missing. Callers use
     * null to mean "nothing to ask".
     */
    private String[] buildPermissionList() {
        ArrayList<String> arrayList = new ArrayList<>();
        if (!AppUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            arrayList.add(Manifest.permission.READ_PHONE_STATE);
        }

        return arrayList.size() > 0 ? arrayList.toArray(new String[arrayList.size()]) : null;
    }

    /**
     * Restarts this activity in a fresh task when the screen density changed since the last saved
     * value. A saved 0 means no earlier value, so the first run never restarts. E.g. saved 420 and
     * current 480 restarts; saved 480 and current 480 does not. The current density is saved in
     * every case.
     */
    private void checkDpiChange() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int currentDpi = metrics.densityDpi;
        final int mLastDPI = AppUtils.getLastDpi(this);
        AppLogger.debug(
                "THIS:" + this.toString()
                        + "mLastDPI:" + mLastDPI + "currentDpi:" + currentDpi );
        // TopActivityをリロード
        if (mLastDPI != 0 && mLastDPI != currentDpi ) {
            // With no layout selected there is no built content, so no restart happens.
            if (-1 != LayoutModePreference.getLayoutMode(this)) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
        AppUtils.savePixelDensity(this, currentDpi);
    }

    /**
     * Routes every incoming intent, from onCreate and from onNewIntent. A MAIN launch first checks
     * the tutorial and splash state. The access token is then refreshed if needed, and the intent
     * goes to exactly one of three paths: FIDO result handling, a tutorial sequence, or normal
     * content setup with login, permission, prepaid and overlay handling.
     */
    private void handleIntent(Intent intent) {
        AppLogger.flush();
        FidoUtil.logIntent(intent);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean prepaid_contract = pref.getBoolean("my_softbank_prepaid_contract", false);
        boolean logined_toast = intent.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LOGINED_TOAST", false);
        boolean requestFidoRegist = intent.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REQUEST_FIDO_REGIST", false);
        String action = intent.getAction();
        AppLogger.flush();
        if (Intent.ACTION_MAIN.equals(action)) {
            AppLogger.flush();
            // A MAIN launch while a tutorial screen is on top just closes this activity, leaving
            // the tutorial in front.
            if (ForegroundTracker.getInstance().isTutorialOnTop()) {
                finish();
                return;
            }
            FidoUtil.resetAppState(this);
            app.markBusy();
            AppLogger.flush();
            // When checkAndMark fails, the splash screen takes over and this activity closes
            // before any auth or content work.
            if (!app.checkAndMark()) {
                AppLogger.flush();
                startActivity(new Intent(this, MainSplashActivity.class));
                finish();
                return;
            }
            // loginCompleted makes the next exitApp call skip finishing. The finish broadcast
            // closes other screens that listen for it.
            loginCompleted = true;
            sendFinishBroadcast();
       }

        // Refreshes only when the access token is invalid. A refresh failure is logged and the
        // routing below continues anyway.
        AccessToken at = AppUtils.initAuthManager(getApplicationContext());
        try {
            if (!at.isAccessTokenValid()) {
                AppLogger.debug("[712]refreshToken");
                at.refreshToken();
            }
        } catch (SsoException sso) {
            AppLogger.error("My SoftBank Auth: " + SsoException.getErrorMessage(sso.getMessage(), sso.getDetail()));
        }
        // The FIDO result also resets app state. Content is built here only in the state where no
        // layout is selected and the prepaid login-and-logout sequence is done.
        if ("SBFidoManager.INTENT_ACTION_FIDO_RESULT".equals(action)) {
            handleFidoResult(intent);
            FidoUtil.resetAppState(this);
            // レイアウト未選択 かつ プリペイド->スマートフォン完了状態の場合
            if (-1 == LayoutModePreference.getLayoutMode(this)
                    && AppUtils.isPrepaidLoginAndLogoutDone(this)) {
                setupContent();
            }
        } else if (handleSequence(intent)) {
            AppLogger.flush();
        } else {
            if (!prepaid_contract) {
                // On devices with runtime permissions and the phone-state permission missing, the
                // login prompt is deferred to onRequestPermissionsResult. Otherwise login starts
                // at once when there is no refresh token and the intent is not a VIEW.
                if (AppUtils.isRuntimePermissionSupported() && buildPermissionList() != null) {
                    AppLogger.flush();
                    requestPhonePermission();

                } else if(!prepaid_contract && !AppUtils.hasRefreshToken(this) && ! Intent.ACTION_VIEW.equals(intent.getAction())) {
                    AppLogger.debug("My SoftBank not logged in.");
                    startLoginIfNeeded(true);
                }
            }
            if (intent.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_FROM_SPEED_LIMIT_NOTIFICATION", false)) {
                // 規制通知から起動した場合: データ利用量照会タブを表示
                AppLogger.flush();
                if (LayoutModePreference.getLayoutMode(this) == 1
                        && pager != null) {
                    pager.setCurrentItem(0);
                }
            }

            // A layout change restarts this activity from scratch. The refresh flag is copied,
            // defaulting to false, so the new instance refreshes only when asked to.
            if (intent.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LAYOUT_CHANGED", false)) {
                AppLogger.flush();
                finish();
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO",
                        intent.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", false));
                startActivity(i);
            }
            AppLogger.debug("check prepaid");
            // Prepaid users never get this activity's content: other screens are told to finish,
            // and the prepaid screen replaces this one.
            if (prepaid_contract) {
                // プリペイド利用の場合
                AppLogger.flush();
                if (app.isFromWeb() || app.isLoggedIn()) {
                    AppUtils.setShow013Flag(this, true);
                }
                sendFinishBroadcast();
                Intent showPrepaid = new Intent(this, PrepaidViewActivity.class);
                startActivity(showPrepaid);
                finish();
            } else {
                AppLogger.flush();
                setupContent() ;

                boolean is_logged_in = app.isLoggedIn();

                // pointInfo のスワイプで更新されたフラグを初期化
                SharedPreferences.Editor editor = pref.edit();
                // Clears the point-info swipe-refresh timestamp on each content setup.
                editor.remove("point_info_swipe_refreshed_time");
                editor.apply();

                // With both extras, FIDO starts only after the login toast. Users already marked
                // logged in go through startFidoFromOther, the others through
                // startFidoRegistration.
                if (logined_toast && requestFidoRegist) {
                    Runnable success = is_logged_in ? new Runnable() {
                        @Override
                        public void run() {
                            startFidoFromOther();
                        }
                    } : new Runnable() {
                        @Override
                        public void run() {
                            startFidoRegistration();
                        }
                    };
                    FidoUtil.showToastThen(this, getString(R.string.login_complete), success);
                } else{
                    if (logined_toast) {
                        FidoUtil.showToast(getApplicationContext(), getString(R.string.login_complete));
                    }
                    if (requestFidoRegist) {
                        AppLogger.flush();
                        if (is_logged_in) {
                            startFidoFromOther();
                        } else {
                            startFidoRegistration();
                        }
                    }
                }
            }

            // Only an overlay that passes checkedOverlayIntent is kept. Both values are used later
            // in onResume, after the activity is visible.
            pendingIntent = checkedOverlayIntent((Intent) intent.getParcelableExtra(FidoUtil.EXTRA_OVERLAY_INTENT));
            webPageUrl = intent.getStringExtra("jp.norvemex.mb.dtm.EXTRA_CALL_WEBPAGETOP_001");
            // The service message is shown only when no overlay or web page is waiting. It sets
            // the app's paused flag, so it appears once until that flag is cleared.
            if (!prepaid_contract && pendingIntent == null && webPageUrl == null) {
                AppLogger.debug("DEBUG","Tutorial finished And Not Pripeid");
                if (!app.isPaused() && showServiceMessageIfNeeded()) {
                    app.setPaused(true);
                }
            }
        }
    }

    /**
     * Chooses the tutorial or start screen for the current state and returns true only when it
     * started one and finished this activity. Prepaid contracts and intents that request FIDO
     * registration return false at once. For SEQ_243 and SEQ_246, a logged-in user with a layout
     * selected gets an overlay extra placed on the incoming intent, and false is returned, so
     * handleIntent continues and shows that overlay from onResume.
     */
    private boolean handleSequence(Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean prepaid_contract = pref.getBoolean("my_softbank_prepaid_contract", false);
        boolean ret = false;

        boolean logined;
        FidoUtil.SequenceState seq;

        // プリペイドの場合、チュートリアル処理は飛ばす。
        if (!prepaid_contract) {
            AppLogger.flush();
            logined = AppUtils.hasRefreshToken(this);
            boolean unselectedLayout;
            seq = FidoUtil.determineSequence(this);

            if (-1 == LayoutModePreference.getLayoutMode(getApplicationContext())) {
                unselectedLayout = true;
            } else {
                unselectedLayout = false;
            }
            if (!intent.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REQUEST_FIDO_REGIST", false)) {

                // SEQ_121 is replaced by SEQ_151 or SEQ_152 when no layout is selected and the
                // prepaid login-and-logout sequence is done. A stored id_provider_id picks
                // SEQ_151, none picks SEQ_152.
                if (seq == FidoUtil.SequenceState.SEQ_121 && AppUtils.isPrepaidLoginAndLogoutDone(this) && unselectedLayout) {
                    AppLogger.debug("it is prepaid:" + seq);
                    String id_provider_id = pref.getString("id_provider_id", null);
                    if (id_provider_id != null) {
                        seq = FidoUtil.SequenceState.SEQ_151;
                    } else {
                        seq = FidoUtil.SequenceState.SEQ_152;
                    }
                }
                // A tutorial intent for the sequence takes priority over the cases below. Other
                // screens are told to finish first.
                Intent tutorialIntent = FidoUtil.getTutorialIntent(getApplicationContext(), seq);
                if (null != tutorialIntent) {
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    FidoUtil.logIntent(tutorialIntent);
                    startActivity(tutorialIntent);
                    finish();
                    ret = true;
                } else {
                    switch (seq) {

                        case SEQ_221:
                            AppUtils.setShow013Flag(this, false);
                            startActivity(new Intent(getApplicationContext(), Page002Activity.class));
                            finish();
                            ret = true;
                            break;

                        case SEQ_243:
                            AppUtils.setShow013Flag(this, true);
                            AppLogger.verbose(String.format("isTutorialSeq in SEQ_243, logined: %b, unselectedLayout: %b",
                                    logined, unselectedLayout));
                            Intent f005 = new Intent(this, Start002S243Activity.class);
                            f005.setAction("Start002S243Activity.INTENT_ACTION_SHOW_DIALOG_005");
                            Intent f003 = null;
                            if (logined) {
                                if (!unselectedLayout) {
                                    // This break leaves the switch before ret is set, so false is
                                    // returned. The overlay stays on the intent, and handleIntent
                                    // picks it up.
                                    intent.putExtra(FidoUtil.EXTRA_OVERLAY_INTENT, f005);
                                    break;
                                } else {
                                    f003 = new Intent(getApplicationContext(), Page001Activity.class);
                                    f003.putExtra(FidoUtil.EXTRA_OVERLAY_INTENT, f005);
                                }
                            } else {
                                f003 = new Intent(getApplicationContext(), Start002Activity.class);
                                f003.putExtra(FidoUtil.EXTRA_OVERLAY_INTENT, f005);
                            }
                            // f003 is always set when this point is reached, since the only path
                            // that leaves it null exits at the break above.
                            if (null != f003) {
                                startActivity(f003);
                                finish();
                            }
                            ret = true;
                            break;

                        case SEQ_121:
                            AppUtils.setShow013Flag(this, false);
                            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                            Intent i;
                            // Page001S221Activity is used only when that page is visible and no
                            // layout is chosen. The web page extra is passed on to it. Otherwise
                            // the first tutorial screen opens.
                            if (FidoUtil.isPage001Visible(getApplicationContext())
                                    && -1 == LayoutModePreference.getLayoutMode(getApplicationContext())) {
                                i = new Intent(getApplicationContext(), Page001S221Activity.class);
                                i.putExtra("jp.norvemex.mb.dtm.EXTRA_CALL_WEBPAGETOP_001",
                                        intent.getStringExtra("jp.norvemex.mb.dtm.EXTRA_CALL_WEBPAGETOP_001"));
                            } else {
                                i = new Intent(getApplicationContext(), Tutorial001Activity.class);
                            }
                            startActivity(i);
                            finish();
                            ret = true;
                            break;

                        case SEQ_151:
                            AppUtils.setShow013Flag(this, false);
                            // When a refresh token already exists, nothing is started and false is
                            // returned, so normal content setup continues.
                            if (!logined) {
                                // もしToken発行されていた場合は起動する必要ないので
                                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                                Intent i2 = new Intent(getApplicationContext(), Start002S151Activity.class);
                                i2.setAction("Start002S151Activity.INTENT_ACTION_REQUEST_FIDO_AUTH");
                                startActivity(i2);
                                finish();
                                ret = true;
                            }
                            break;

                        case SEQ_152:
                            AppUtils.setShow013Flag(this, false);
                            if (!logined) {
                                // もしToken発行されていた場合は起動する必要ないので
                                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                                startActivity(new Intent(getApplicationContext(), Start002S152Activity.class));
                                finish();
                                ret = true;
                            }
                            break;
                        // Same pattern as SEQ_243, using the Start002S246Activity overlay with the
                        // FIDO-auth action instead of the dialog action.
                        case SEQ_246:
                            AppUtils.setShow013Flag(this, true);
                            AppLogger.verbose(String.format("isTutorialSeq in SEQ_246, logined: %b, unselectedLayout: %b",
                                    logined, unselectedLayout));
                            Intent f002 = new Intent(this, Start002S246Activity.class);
                            f002.setAction("Start002S246Activity.INTENT_ACTION_REQUEST_FIDO_AUTH");
                            Intent f001 = null;
                            if (logined) {
                                if (!unselectedLayout) {
                                    intent.putExtra(FidoUtil.EXTRA_OVERLAY_INTENT, f002);
                                    break;
                                } else {
                                    f001 = new Intent(getApplicationContext(), Page001Activity.class);
                                    f001.putExtra(FidoUtil.EXTRA_OVERLAY_INTENT, f002);
                                }
                            } else {
                                f001 = new Intent(getApplicationContext(), Start002Activity.class);
                                f001.putExtra(FidoUtil.EXTRA_OVERLAY_INTENT, f002);
                            }
                            if (null != f001) {
                                startActivity(f001);
                                finish();
                            }
                            ret = true;
                            break;
                        // Any other sequence only clears the show-013 flag and returns false.
                        default:
                            AppUtils.setShow013Flag(this, false);
                            break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Analytics custom dimensions take strings, so booleans become "1" or "0".
     */
    private String boolToString(boolean v) {
        return v ? "1" : "0";
    }

    /**
     * Accepts an overlay only when it names a component in this app's own package and that
     * component is Start002S243Activity or Start002S246Activity. Anything else, including null or
     * an implicit intent, yields null, so onResume starts nothing.
     */
    private Intent checkedOverlayIntent(Intent overlay) {
        if (overlay == null) {
            return null;
        }
        ComponentName c = overlay.getComponent();
        if (c == null || !getPackageName().equals(c.getPackageName())) {
            return null;
        }
        String name = c.getClassName();
        if (Start002S243Activity.class.getName().equals(name)
                || Start002S246Activity.class.getName().equals(name)) {
            return overlay;
        }
        return null;
    }

    @Override
    protected void exitApp() {
        AppLogger.flush();
        if (app.isNotified()) {
            app.setNotified(false);
            return;
        }
        if (!loginCompleted) {
            finish();
        }
        loginCompleted = false;
    }
    /**
     * Starts the FIDO manager screen with the registration action, with no extras from another
     * app.
     */
    protected void startFidoRegistration() {
        AppLogger.flush();
        Intent requestFido = new Intent(getApplicationContext(), SBFidoManager.class);
        requestFido.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");

        startActivity(requestFido);
    }

    /**
     * Marks a registration as pending and starts authentication with this activity as both
     * targets. The pending flag makes the token-result receiver relaunch this activity on success.
     */
    protected void onFidoRegistered() {
        AppLogger.flush();
        fidoRegistRequested = true;
        FidoUtil.startAuthentication(this, MainActivity.class.getName(), MainActivity.class.getName());
    }

    /**
     * FIDO認証成功時処理
     */
    protected void showFidoSuccess() {
        // 遷移元がWebの場合は表示しない
        if(!app.isFromWeb()) {
            AppLogger.verbose("MainActivity mFIDOAuthResultReceiver not web");
            FidoUtil.showToast(this.getApplicationContext(), this.getString(R.string.dialog_003_title));
        }
    }

    /**
     * FIDO処理結果の処理
     */
    protected void handleFidoResult(Intent action) {
        // The pending flag is cleared before the result is examined, so a failed result also ends
        // the pending state.
        fidoRegistRequested = false;
        String result = action.getStringExtra("result");
        // 結果がSUCCESSの時以外がエラー。エラー表示する
        if (!"SUCCESS".equals(result)) {
            String errorStatus = action.getStringExtra("errorStatus");
            String errorCode = action.getStringExtra("errorCode");
            String errorDesc = action.getStringExtra("errorDescription");
            AppLogger.warn(String.format("errorStatus:%s", errorStatus));
            AppLogger.warn(String.format("errorCode:%s", errorCode));
            AppLogger.warn(String.format("errorDesc:%s", errorDesc));
            // When the flow came from the web, failures are only logged. Otherwise a cancel shows
            // the cancel dialog, and any other status shows the error dialog.
            if(!app.isFromWeb()) {
                AppLogger.verbose("MainActivity mFIDOAuthResultReceiver not web");
                if("OPERATION_CANCELED".equals(errorStatus)) {
                    // キャンセル処理
                    showFidoCanceled();
                    return;
                } else {
                    // エラー処理
                    showFidoError(errorStatus, errorCode, errorDesc);
                }
            }
        } else {
            showFidoSuccess();
        }
    }

    protected void showFidoError(String errorStatus, String errorCode, String errorDesc) {
        FidoUtil.showErrorDialog(this, errorStatus, errorCode, errorDesc, null);
    }

    protected void showFidoCanceled() {
        FidoUtil.showDialog008(this, null);
    }

    /**
     * 他アプリからの生体認証と認可コード取得起動
     */
    protected void startFidoFromOther() {
        // Builds the registration request from the intent the app kept from the calling app, so
        // that intent's extras are carried along. The package and activity names added here tell
        // the FIDO manager where to return.
        AppLogger.flush();
        Intent startFromOtherIntent = app.getPendingIntent();
        AppLogger.verbose("-------- startFromOtherIntent --------");
        FidoUtil.logIntent(startFromOtherIntent);
        AppLogger.verbose("--------  --------");

        Intent requestFido = new Intent(startFromOtherIntent);

        requestFido.putExtra("PACKAGE_NAME", "jp.norvemex.mb.dtm");
        requestFido.putExtra("ACTIVITY_NAME", MainActivity.class.getSimpleName());
        requestFido.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");

        AppLogger.verbose("-------- CALL_REQUEST_SBFIDO_REGISTRATION intent --------");
        FidoUtil.logIntent(requestFido);
        AppLogger.verbose("--------  --------");

        startActivity(requestFido);
    }

    @Override
    protected void onCoreRefreshed() {
        notifyChargeInfoUpdated();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long lastInfoReceivedMills =pref.getLong("sbif_billing_updated", Long.MIN_VALUE);
        if (lastInfoReceivedMills + ONE_DAY_MS < System.currentTimeMillis() &&
                AppUtils.isDataConnected(this)) {
            requestBillingInfo();
        }
        refreshInfoOnce();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.flush();
        AppLogger.verbose(String.format("requestCode:%d, resultCode:%d", requestCode, resultCode));

        // Request code 10 matches the fingerprint-tutorial launch in onResume. Tutorial prefs are
        // cleared whatever the result, but registration proceeds only on RESULT_OK.
        if (requestCode == 10) {
            FidoUtil.clearTutorialPrefs(getApplicationContext());
            if(resultCode == RESULT_OK ) {
                onFidoRegistered();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press goes through normal back handling.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug("pictLimitDelete") ;
        AppUtils.cancelAllNotifications(this);
        setContentView(R.layout.activity_main);
        AppLogger.flush();
        ForegroundTracker.getInstance().addListener(sessionListener);

        FIDOAPSBSDK.initialize(this,true);

        this.getSharedPreferences("pref", Context.MODE_PRIVATE);

        AppUtils.checkSimChanged(this.getApplicationContext());
        // Each receiver registered here is unregistered in onDestroy. The FIDO result receiver
        // uses the local broadcast manager, so only in-app local broadcasts reach it.
        registerReceiver(finishReceiver, new IntentFilter("jp.norvemex.mb.dtm.FINISH_AND_REMOVE_TASK"));
        registerReceiver(updateReceiver, new IntentFilter("jp.norvemex.mb.dtm.INTENT_UPDATE_AVAILABLE"));
        registerReceiver(drawerReceiver, new IntentFilter("jp.norvemex.mb.dtm.MainActivity.INTENT_OPEN_DRAWER"));
        registerReceiver(configChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(fidoResultReceiver, new IntentFilter("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT"));
        pageTracker = new MainActivity.PageTracker();

        Intent intent = getIntent();
        AppLogger.flush();

        // Routing can finish this activity or start another screen during onCreate. The
        // launch-method Analytics event is sent only for MAIN launches.
        handleIntent(intent);
        AppLogger.flush();
        String action = intent.getAction() ;

        if (Intent.ACTION_MAIN.equals(action)) {
            AppUtils.sendGaEvent(this.getApplication(), "起動方法", "通常起動");
        } else {
            AppLogger.debug("not analize start event. :" + action );
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.flush();
        // Unregisters each receiver registered in onCreate, using the same manager that registered
        // it, and detaches the foreground listener.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fidoResultReceiver);
        unregisterReceiver(updateReceiver);
        unregisterReceiver(drawerReceiver);
        unregisterReceiver(finishReceiver);
        unregisterReceiver(configChangeReceiver);
        super.onDestroy();
        app.setCurrentActivity(null);
        ForegroundTracker.getInstance().removeListener(sessionListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Screens relaunched with CLEAR_TOP, such as the token-result restart, arrive here and go
        // through the same routing as a cold start.
        super.onNewIntent(intent);
        AppLogger.flush();
        handleIntent(intent);
        String action = intent.getAction() ;

        if (Intent.ACTION_MAIN.equals(action)) {
            AppUtils.sendGaEvent(this.getApplication(), "起動方法", "通常起動");
        } else {
            AppLogger.debug("not analize start event. action:" + action );
        }
    }

    @Override
    protected void onPause() {
        // Closes the interval opened in onResume by sending the current screen's view. Without
        // built content there is no screen to report.
        if (contentReady) {
            pageTracker.sendScreenView(getTitle().toString());
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        startBlocked = false;
        // Data usage is requested once if phone-state was granted. The login prompt deferred from
        // handleIntent then starts when there is no refresh token, whether or not the permission
        // was granted.
        if (requestCode == 1) {
            for (int i=0; i<permissions.length; i++) {
                //権限を取得したか
                if(permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onDataUsageRequest();
                    break;
                }
            }
            if (!AppUtils.hasRefreshToken(this)) {
                AppLogger.debug("My SoftBank not logged in.");
                startLoginIfNeeded(true);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setCurrentActivity(this);
        AppLogger.flush();
        // Tracking restarts with no screen, so no hit is sent for time spent while paused.
        pageTracker.startTracking();

        if(AppUtils.isDataConnected(this)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            // データ利用量の要求
            long lastInfoReceivedMills =pref.getLong("speed_limit_api_updated_time", Long.MIN_VALUE);
            // Data usage is refreshed here only after refreshInfoOnce has run, and when the last
            // update is over a day old. Point info needs only the one-day check.
            if (resumeChecked && lastInfoReceivedMills + ONE_DAY_MS < System.currentTimeMillis()) {
                onDataUsageRequest();
            }

            // ポイント情報の要求
            long pointInfoReceivedMills =pref.getLong("sbif_point_info_updated", Long.MIN_VALUE);
            if (pointInfoReceivedMills + ONE_DAY_MS < System.currentTimeMillis()) {
                requestPointInfo();
            }
        }

        if(AppUtils.hasRefreshToken(this) && contentReady) {
            clearPictControlNotice();
        }

        if (AppUtils.isUpdateAvailable(getApplicationContext())) {
            showLatestVersionNotice();
        }

        // In pager mode the title is reset from the current page, so the tracked screen name
        // matches the visible page.
        if (pager != null) {
            setTitle(pagerAdapter.getPageTitle(pager.getCurrentItem()));
        }
        pageTracker.setScreen(getTitle().toString());

        if (webPageUrl != null) {
            AppUtils.openUrl(this, webPageUrl, true);
            webPageUrl = null;
        }

        // A pending overlay takes priority over the auth dialog, and only one of them is shown per
        // resume.
        if (pendingIntent != null) {
            startActivity(pendingIntent);
            pendingIntent = null;
        } else if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("my_softbank_prepaid_contract", false)) {
            AppLogger.flush();
            if (-1 != LayoutModePreference.getLayoutMode(this)) {
                AppLogger.flush();
                // The auth dialog appears only for non-prepaid users with a layout selected who
                // are not logged in and not coming from the web, and only while no registration is
                // pending. With an enrolled fingerprint it goes straight to registration;
                // otherwise the tutorial opens with request code 10.
                if (!fidoRegistRequested && !app.isLoggedIn() && !app.isFromWeb()) {
                    AppLogger.flush();
                    final boolean hasFingerprint = FidoUtil.hasFingerprintEnrolled(getApplicationContext());
                    FidoUtil.createAuthDialog(this, null, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (hasFingerprint) {
                                AppUtils.setShow013Flag(MainActivity.this, true);
                                onFidoRegistered();
                            } else {
                                startActivityForResult(new Intent(getApplicationContext(),
                                        Tutorial010Activity.class), 10);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Holds the pages in the order they were added. Every fragment must be a BaseFragment, because
     * page titles come from BaseFragment.getTitle.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments = new ArrayList<>();

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the already-created instance rather than building a new one, so the list
            // holds every page for the adapter's lifetime.
            return fragments.get(i) ;
        }

        public void addFragment(Fragment f) {
            fragments.add(f);
        }

        @Override
        public int getCount() {
            return fragments.size() ;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return ((BaseFragment)getItem(i)).getTitle(MainActivity.this);
        }
    }

}
