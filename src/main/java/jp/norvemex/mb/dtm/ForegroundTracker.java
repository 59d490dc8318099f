/*
 * Tracks whether the app as a whole is in the foreground by registering as activity lifecycle
 * callbacks on the Application. A pause schedules a check 500 ms later and a resume cancels it, so
 * moving between the app's own activities never reports background; only a pause with no resume
 * inside that window notifies listeners. The created and destroyed callbacks keep a stack of
 * activity class names that isTutorialOnTop and the resume handling read. init must run once
 * before getInstance, which throws otherwise.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.norvemex.mb.util.AppLogger;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ForegroundTracker.class.getName();

    public interface ForegroundListener {
        public void onForeground();

        public void onBackground();
    }

    private Context appContext;
    private static ForegroundTracker instance;
    private boolean inForeground = false;
    private boolean paused = true;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the instance, so init
     * must run on a thread that has one, normally the main thread; the delayed pause check runs
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * disturbing the loop.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    private Runnable pauseCheck;
    private int activityCount = 0;
    /**
     * Class names in creation order; the last entry is treated as the topmost activity.
     */
    private List<String> activityStack = new ArrayList<String>();
    /**
     * Weak, so the tracker does not keep that activity alive; set on create and cleared on
     * destroy.
     */
    private WeakReference<Activity> asmActivityRef = null;

    public static ForegroundTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "Foreground is not initialised - invoke at least once with parameterised init/get");
        }
        return instance;
    }

    public static ForegroundTracker init(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
            instance.appContext = application.getApplicationContext();
        }
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public void logScreenState() {
        AppLogger.debug("mNumberOfActivity:" + String.valueOf(activityCount));

        PowerManager powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
        Context context = appContext;
        if (powerManager.isInteractive()) {
            AppLogger.debug("screen on");
        } else {
            AppLogger.debug("screen off");
        }
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    /**
     * True only when MainActivity is on top and directly above Tutorial010Activity or
     * Tutorial011Activity: [Tutorial011Activity, MainActivity] gives true, while [MainActivity]
     * alone gives false because fewer than two entries are held.
     */
    public boolean isTutorialOnTop() {
        for(String stack : activityStack) {
            AppLogger.debug("stack activity name:" + stack);
        }

        if (activityStack.size() >= 2) {
            String currentTop = activityStack.get(activityStack.size() - 1);
            if (currentTop.equals(MainActivity.class.getName())) {
                // the user is viewing main screen
                String preTop = activityStack.get(activityStack.size() - 2);
                if (preTop.equals(Tutorial010Activity.class.getName()) ||
                        preTop.equals(Tutorial011Activity.class.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppLogger.flush();
        ++activityCount;
        Log.d("", "onActivityCreated:" + activity.getClass().getName());
        activityStack.add(activity.getClass().getName());
        logScreenState();
        if (activity.getLocalClassName().equals("jp.norvemex.asm_stdfp.DDSASMActivity")) {
            asmActivityRef = new WeakReference<Activity>(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppLogger.flush();
        // Removes the latest entry of the activity being destroyed.
        int index = activityStack.lastIndexOf(activity.getClass().getName());
        if (index >= 0) {
            activityStack.remove(index);
        }
        --activityCount;
        Log.d("", "onActivityDestroyed:" + activity.getClass().getName());
        logScreenState();
        if (activity.getLocalClassName().equals("jp.norvemex.asm_stdfp.DDSASMActivity")) {
            asmActivityRef = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Set at once; the scheduled check reports background only if no resume has reset this
        // flag by the time it runs.
        paused = true;

        // Only one check is pending at a time, so a quick series of pauses yields one timer
        // counted from the last pause.
        if (pauseCheck != null) {
            handler.removeCallbacks(pauseCheck);
        }

        handler.postDelayed(pauseCheck = new Runnable() {
            @Override
            public void run() {
                // Requires a foreground state to leave and no resume since the pause, so
                // background is reported at most once per foreground period.
                if (inForeground && paused) {
                    inForeground = false;
                    Log.d(TAG, "went background");
                    for (ForegroundListener l : listeners) {
                        try {
                            l.onBackground();
                        } catch (Exception e) {
                            Log.e(TAG, "Listener threw exception!", e);
                        }
                    }
                } else {
                    Log.d(TAG, "still foreground");
                }
            }
        }, 500);

    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Captured before inForeground is set, so listeners hear onForeground only on the change
        // from background, not on every activity resume.
        boolean wasBackground = !inForeground;
        inForeground = true;

        if (pauseCheck != null) {
            handler.removeCallbacks(pauseCheck);
        }

        if (wasBackground) {
            Log.i(TAG, "went foreground");
            for (ForegroundListener l : listeners) {
                try {
                    l.onForeground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }

            // When the app returns from background while the activity in asmActivityRef is still
            // held and Start002S151Activity is anywhere in the stack, that activity is finished, a
            // FINISH broadcast is sent through it and the application's cached flag is cleared.
            if (asmActivityRef != null) {
                boolean found = false;
                for (String activityName : activityStack) {
                    AppLogger.debug("activityName:" + activityName);
                    if (activityName.equals("jp.norvemex.mb.dtm.Start002S151Activity")) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    Activity asmActivity = asmActivityRef.get();
                    asmActivity.finish();

                    Intent intent = new Intent("jp.norvemex.mb.dtm.FINISH");
                    asmActivity.sendBroadcast(intent);

                    ZoneApplication application = (ZoneApplication)asmActivity.getApplication();
                    application.setCachedFlag(false);
                }
            }
        } else {
            Log.i(TAG, "still foreground");
        }
    }
}
