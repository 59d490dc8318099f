/*
 * Any broadcast delivered to this receiver only writes a log line, and it does so just when the
 * API level is below 14, which is Android 4.0.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.norvemex.mb.util.AppLogger;

public class DebuggerReceiver extends BroadcastReceiver {
    public DebuggerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < 14) {
            AppLogger.log("Android version < 4.0");
        }
    }
}
