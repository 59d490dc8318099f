package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public final class DebugUtil {
    /**
     * Logs are on while the SDK runs with its debug flag, which MaintenanceMode stores.
     */
    public static boolean isDebuggable(Context context) {
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_maintenance_mode", false);
    }
}
