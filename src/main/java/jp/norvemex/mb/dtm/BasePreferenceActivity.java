package jp.norvemex.mb.dtm;

import android.preference.PreferenceActivity;

/**
 * Base of the older preference screens (notification settings, debug settings).
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {
}
