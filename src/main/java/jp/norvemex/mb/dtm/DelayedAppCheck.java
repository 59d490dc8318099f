/*
 * Schedules a one-shot app-state check on a Handler after delayMillis, but only when pending was
 * raised beforehand. The default check inspects the ZoneApplication: when the user is logged in it
 * cancels and resets the FidoUtil state. When a web-started flow is underway, it shows a dialog
 * whose button sends the user back to the return URI and broadcasts a finish action.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.norvemex.mb.util.AppLogger;

/**
 * アプリの状態を確認する遅延実行タスク
 */
public class DelayedAppCheck {
    public long delayMillis = 1500L;
    /**
     * Gate for startWithTask: it must be true at start time for anything to be posted, and start
     * consumes it.
     */
    public AtomicBoolean pending = new AtomicBoolean(false);
    /**
     * Handler() binds to the Looper of the thread that creates this object, so the check runs on
     * that thread.
     */
    protected Handler handler = new Handler();
    protected Runnable checkRunnable = new Runnable() {
        @Override public void run() {
            AppLogger.flush();
            AppLogger.verbose(String.format("check: %b", pending.get()));
            // Null before any start, or after the dialog button cleared it; in either case the
            // check only logs.
            if (mActivity == null) {
                AppLogger.warn("mActivity is null.");
                return;
            }

            ZoneApplication app = (ZoneApplication)mActivity.getApplication();
            if (app.isLoggedIn()) {
                // ログイン済みの場合
                FidoUtil.cancelOperation(mActivity);
                FidoUtil.resetAppState(mActivity);
            }
            else if (app.isFromWeb()) {
                // ログインしていないが、Web起点の遷移を行う途中の場合
                final Uri uri = app.getReturnUri();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                        FidoUtil.resetAppState(mActivity);
                        mActivity.sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                        // Cleared so a later run of the check returns early instead of acting on
                        // this activity again.
                        mActivity = null;
                    }
                };
                FidoUtil.showDialog008(mActivity, listener);
            }
        }
    };
    protected Runnable pendingRunnable = null;

    private Activity mActivity = null;

    public DelayedAppCheck() {
        AppLogger.flush();
    }

    public void cancel() {
        AppLogger.flush();
        pending.set(false);
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    public void start(Activity act) {
        AppLogger.flush();
        startWithTask(act, null);
    }

    public void startWithTask(Activity act, Runnable task) {
        AppLogger.flush();
        // Removing the earlier runnable first keeps at most one check queued from this object.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        mActivity = act;
        pendingRunnable = task != null ? task : checkRunnable;
        // getAndSet(false) reads and clears the flag in one step, so each raise triggers one post;
        // with pending true and the default delay, the check runs about 1500 ms later.
        if (pending.getAndSet(false)) {
            AppLogger.verbose(String.format("execute delay: %d", delayMillis));
            handler.postDelayed(pendingRunnable, delayMillis);
        }
    }
}
/* end of class DelayedAppCheck */
