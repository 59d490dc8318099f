package jp.norvemex.mb.dtm;

import android.app.Activity;

/**
 * Base of the older screens (SMS history, DTM top, speed-limit state, update info).
 */
public class BaseActivity extends Activity {
}
