/*
 * Keeps process-wide sign-in and navigation state that activities share: user id, token, email,
 * encryption key, return URL, page id, launch and pending intents, and a set of boolean flags, all
 * reached through getters and setters. onCreate sets up the auth manager config, runs
 * FidoUtil.determineSequence and sets the logout-first dialog flag. It also registers a receiver
 * that logs screen on and off, logs display metrics and attaches a ForegroundTracker listener.
 * Going to the background clears the Seq151 flag through AppUtils, and from then on isFirstRun
 * returns false. The encryption key is also persisted through FidoUtil, so getEncKey can reload it
 * once the field is null.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class ZoneApplication extends Application
{
    private String returnUrl;
    private String pageId;
    private String email;
    private String userId;
    private String sessionId;
    private boolean loggedIn;
    private String token;
    private String encKey;
    private Intent launchIntent;
    private Intent pendingIntent;
    private boolean cachedFlag;
    private boolean fromWeb;
    /**
     * Held weakly so that a finished Activity can still be garbage-collected.
     */
    private WeakReference<Activity> currentActivity = null;
    /**
     * Starts true and turns false at the first background transition; isFirstRun reports it.
     */
    private boolean started = true;
    private boolean checked = false;
    private boolean notified = false;
    private Tracker tracker;
    private boolean autoUpdateEnabled = true;
    private boolean paused = false;
    private boolean ready = false;
    private AccessToken appConfig;
    private boolean keepAlive = false;
    String baseUrl = null;
    String referer = null;
    private boolean busy = false;

    public ForegroundTracker updater;

    /**
     * Registered with the ForegroundTracker in onCreate; only the background callback does any
     * work.
     */
    ForegroundTracker.ForegroundListener updateListener =
	new ForegroundTracker.ForegroundListener()
	{
	    @Override
	    public void onForeground()
	    {
	    }
	    @Override
	    public void onBackground()
	    {
		AppUtils.clearSeq151Flag(getApplicationContext());
		started = false;
	    }
	};

    public boolean isPaused()
    {
	return paused;
    }

    public boolean isReady()
    {
	return ready;
    }


    public void setCurrentActivity(Activity activity)
    {
	currentActivity = new WeakReference<Activity>(activity);
    }

    void setLaunchIntent(Intent intent)
    {
	// Stores a copy, so later changes to the caller's Intent do not alter the saved launch intent.
	launchIntent = new Intent(intent);
    }

    void setSessionId(String id)
    {
	sessionId = id;
    }

    void setLoggedIn(boolean flag)
    {
	loggedIn = flag;
    }

    boolean isLoggedIn()
    {
	return loggedIn;
    }

    void setPendingIntent(Intent intent)
    {
	AppLogger.flush();
	// Null clears the pending intent; otherwise the intent is logged and a copy is kept.
	if (intent == null) {
	    pendingIntent = null;
	} else {
	    FidoUtil.logIntent(intent);
	    pendingIntent = new Intent(intent);
	}
    }

    void setBaseUrl(String url)
    {
	baseUrl = url;
    }

    void setKeepAlive(boolean flag)
    {
	keepAlive = flag;
    }

    boolean isKeepAlive()
    {
	return keepAlive;
    }

    String getBaseUrl()
    {
	return baseUrl;
    }

    void setReferer(String uri)
    {
	referer = uri;
    }

    void setFromWeb(boolean flag)
    {
	AppLogger.flush();
	AppLogger.debug("frome web flag:" + flag);
	fromWeb = flag;
    }

    String getReferer()
    {
	return referer;
    }

    void setUserId(String id)
    {
	userId = id;
    }

    void setCachedFlag(boolean flag)
    {
	cachedFlag = flag;
    }

    void setToken(String id)
    {
	token = id;
    }

    public void setNotified(boolean flag)
    {
	notified = flag;
    }

    boolean isFromWeb()
    {
	return fromWeb;
    }

    Intent getLaunchIntent()
    {
	return launchIntent;
    }

    void setEmail(String address)
    {
	email = address;
    }

    public void setAutoUpdateEnabled(boolean flag)
    {
	autoUpdateEnabled = flag;
    }

    void clearLaunchIntent()
    {
	launchIntent = null;
    }

    void setEncKey(String key)
    {
	AppLogger.debug("set enckey");
	encKey = key;
	// The key is also persisted, so getEncKey can reload it after the in-memory field is cleared.
	FidoUtil.saveFidoJsonEncKey(getApplicationContext(), key);
    }

    public void setPaused(boolean flag)
    {
	paused = flag;
    }

    Uri getReturnUri()
    {
	// Only a launch from the web yields a return address: the decoded returnurl query parameter of
	// the launch intent's data, parsed as a Uri; otherwise the result is null.
	if (!fromWeb || launchIntent == null) return null;
	String url = launchIntent.getData().getQueryParameter("returnurl");
	if (url == null) return null;
	return Uri.parse(url);
    }

    void setReturnUrl(String url)
    {
	returnUrl = url;
    }

    public void setReady(boolean flag)
    {
	ready = flag;
    }

    void markBusy()
    {
	busy = true;
    }

    void setPageId(String id)
    {
	pageId = id;
    }

    void clearBusy()
    {
	busy = false;
    }

    boolean isBusy()
    {
	return busy;
    }

    String getAppUserId()
    {
	return userId;
    }

    String getToken()
    {
	return token;
    }

    String getEmail()
    {
	return email;
    }

    String getEncKey()
    {
	// Lazily reloads the persisted key, for example after clearArguments has set the field to
	// null.
	if (encKey == null) {
	    encKey = FidoUtil.getFidoJsonEncKey(getApplicationContext());
	}
	return encKey;
    }

    String getReturnUrl()
    {
	return returnUrl;
    }

    String getPageId()
    {
	return pageId;
    }

    boolean getCachedFlag()
    {
	return cachedFlag;
    }

    Intent getPendingIntent()
    {
	return pendingIntent;
    }

    void clearPendingIntent()
    {
	pendingIntent = null;
    }

    // ----- debug
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
		    if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Log.d("DEBUG", "SCREEN_ON");
		    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d("DEBUG", "SCREEN_OFF");
		    }
		}
	    }
	};

    @Override
    public void onCreate() {
	super.onCreate();

	appConfig = AppUtils.initAuthManager(getApplicationContext());
	FidoUtil.determineSequence(this);
	AppUtils.setLogoutFirstDialogFlag(this, true);

	// ----- debug
	IntentFilter iFilter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
	// One receiver serves both filters; the single unregisterReceiver in onTerminate removes both
	// registrations.
	registerReceiver(screenReceiver, iFilter1);
	IntentFilter iFilter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	registerReceiver(screenReceiver, iFilter2);

	float scale = getResources().getConfiguration().fontScale;
	float font = getResources().getDimension(R.dimen.text_size_normal);
	AppLogger.debug("scale:" + scale);
	AppLogger.debug("font:" + font);
	float densityScale = getResources().getDisplayMetrics().density;
	AppLogger.debug("densityScale:" + densityScale);

	DisplayMetrics metrics = getResources().getDisplayMetrics();
	// Converts pixels to dp: 1080 px wide at density 3.0 logs 360 dp.
	float dpHeight = metrics.heightPixels / metrics.density;
	float dpWidth = metrics.widthPixels / metrics.density;
	AppLogger.debug("DEBUG", "Width->" + dpWidth + ",Height=>" + dpHeight);
	AppLogger.debug("DEBUG", "densitiny" + metrics.density);
	AppLogger.debug("DEBUG", "densityDpi:" + metrics.densityDpi);

	updater = ForegroundTracker.init(this);
	updater.addListener(updateListener);
    }

    @Override
    public void onTerminate() {
	unregisterReceiver(screenReceiver);
    }

    public void clearArguments()
    {
	AppLogger.verbose("clearArguments");
	userId = null;
	token = null;
	email = null;
	// Only the in-memory key is cleared; the persisted copy stays, so the next getEncKey brings it
	// back.
	encKey = null;
	returnUrl = null;
	pageId = null;
    }

    public boolean isFirstRun()
    {
	return started;
    }

    public Tracker getTracker()
    {
	// Created once from the R.xml.analytics config and reused after that; dry run is off, so hits
	// are actually dispatched.
	if (tracker == null) {
	    GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
	    ga.setDryRun(false);
	    tracker = (ga.newTracker(R.xml.analytics));
	}
	return tracker;
    }

    public boolean checkAndMark()
    {
	boolean flag = false;
	// Returns false on the first call and true on every later call, since nothing in this class
	// resets checked.
	if (!checked) {
	    flag = false;
	    checked = true;
	} else {
	    flag = true;
	}
	return flag;
    }

    public boolean isNotified()
    {
	return notified;
    }

    public boolean isAutoUpdateEnabled()
    {
	return autoUpdateEnabled;
    }

}
