/*
 * Stores the main screen layout mode as an int in the default shared preferences, where 1 is the
 * page layout and 2 the list layout, and turns it into a display label.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LayoutModePreference {

    public static int getLayoutMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns -1 while nothing has been stored, which getLayoutModeLabel shows as not set.
        return prefs.getInt("main_screen_layout_mode-2", -1);
    }

    public static void setLayoutMode(Context context, int mode) {
        if (mode != 1 && mode != 2) {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("main_screen_layout_mode-2", mode);
        // apply writes to disk asynchronously, but getLayoutMode sees the new value at once.
        editor.apply();
    }

    public static String getLayoutModeLabel(Context context) {
        String s;
        switch (getLayoutMode(context)) {
            case 1:
                s = context.getString(R.string.layout_mode_page);
                break;

            case 2:
                s = context.getString(R.string.layout_mode_list);
                break;

            default:
                s = context.getString(R.string.layout_mode_not_set);
                break;
        }

        return s;
    }
}
