/*
 * Records a maintenance-mode flag as the boolean "is_maintenance_mode" in the app's default shared
 * preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class MaintenanceMode {

    /**
     * Serializes only the writes made through this class.
     */
    private static final Object lock = new Object();

    public static void setMaintenanceMode(Context context, boolean isMaintenanceMode) {
        synchronized (lock) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("is_maintenance_mode", isMaintenanceMode);

            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // without reporting failure.
            editor.apply();
        }
    }
}
