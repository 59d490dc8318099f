package jp.norvemex.mb.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppUtils;
import standin.FidoRpServer;
import standin.SignInServer;

/** Issue 9: fingerprint login (FIDO UAF) against the RP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FidoLoginTest {

    private Application app;
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.err;
        byte[] cert = "signing certificate of the app".getBytes("UTF-8");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(cert)};
        String facet = "android:apk-key-hash:" + Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert), Base64.NO_PADDING | Base64.NO_WRAP);
        SignInServer.start();
        FidoRpServer.start(facet);
        HttpsURLConnection.setDefaultSSLSocketFactory(FidoRpServer.clientSocketFactory());
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        ZoneCoreService core = Robolectric.setupService(ZoneCoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZoneCoreService.class), core.onBind(null));
    }

    @After
    public void tearDown() {
        FidoRpServer.stop();
        SignInServer.stop();
    }

    /** Signs in through the sign-in stand-in as the browser would. */
    private void signIn() throws Exception {
        AccessToken token = AppUtils.initAuthManager(app);
        token.authorize(null, null, new String[]{AppUtils.getAuthScope(app)});
        browse(shadowOf(app).getNextStartedActivity().getData());
        run(() -> token.getRefreshToken() != null);
    }

    // The screens as Android stacks them: new ones on top, results handed back, singleTop and
    // CLEAR_TOP delivered to the existing screen, the browser played against the stand-ins.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Set<Activity> resumed = new HashSet<>();
    private Boolean finger;

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        launch(intent.setClassName(app, type.getName()));
        return type.cast(stack.get(stack.size() - 1).get());
    }

    private void launch(Intent intent) {
        System.err.println("PLAY launch " + intent + " " + intent.getExtras());
        try {
            if (intent.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                    intent.setClassName(app, info.activityInfo.name);
                } else if (intent.getData() != null && intent.getData().getScheme().startsWith("http")) {
                    browse(intent.getData());
                    return;
                }
            }
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
                return;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            int existing = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == type) {
                    existing = i;
                }
            }
            if (existing >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > existing + 1) {
                    stack.get(stack.size() - 1).get().finish();
                    settle();
                }
            }
            Activity parent = null;
            for (ActivityController<? extends Activity> c : stack) {
                ShadowActivity.IntentForResult r = shadowOf(c.get()).peekNextStartedActivityForResult();
                if (r != null && r.intent.filterEquals(intent)) {
                    shadowOf(c.get()).getNextStartedActivityForResult();
                    parent = r.requestCode >= 0 ? c.get() : null;
                }
            }
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (top != null && top.get().getClass() == type && (singleTop || existing >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                pause(top);
                top.newIntent(intent).resume();
                resumed.add(top.get());
                return;
            }
            pause(top);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            if (parent != null) {
                shadowOf(c.get()).setCallingActivity(parent.getComponentName());
                parents.put(c.get(), parent);
            }
            stack.add(c);
            c.setup();
            resumed.add(c.get());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void pause(ActivityController<? extends Activity> c) {
        if (c != null && resumed.remove(c.get())) {
            c.pause();
        }
    }

    /** Removes finished screens (handing back their results) and resumes the one on top. */
    private void settle() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                stack.remove(c);
                pause(c);
                c.stop().destroy();
                Activity parent = parents.remove(c.get());
                if (parent != null) {
                    shadowOf(parent).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                if (!stack.isEmpty() && resumed.add(stack.get(stack.size() - 1).get())) {
                    stack.get(stack.size() - 1).resume();
                }
            }
        }
    }

    /** The browser: follows the stand-in's redirect back to the app. */
    private void browse(Uri uri) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        if (location != null) {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    /** Runs the screens, their background work and the finger until the condition holds. */
    private void run(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                launch(next);
            }
            settle();
            try {
                if (Boolean.TRUE.equals(finger)) {
                    fingerprints.authenticationSucceeds();
                } else if (Boolean.FALSE.equals(finger)) {
                    fingerprints.authenticationFails();
                }
            } catch (IllegalStateException notAsked) {
            }
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static SwitchPreference fidoSwitch(AppSettingActivity settings) {
        return (SwitchPreference) ((SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.container)).findPreference("fido_setting");
    }

    @Test
    public void fingerprintLoginIsTurnedOnInSettings() throws Exception {
        signIn();
        AppSettingActivity settings = open(AppSettingActivity.class, new Intent());
        SwitchPreference fido = fidoSwitch(settings);
        assertFalse(fido.isChecked());
        finger = true;
        fido.getOnPreferenceChangeListener().onPreferenceChange(fido, true);
        run(() -> fidoSwitch(settings).isChecked());
        assertTrue(FidoRpServer.isRegistered(PreferenceManager.getDefaultSharedPreferences(app).getString("id_provider_id", null)));
    }
}
