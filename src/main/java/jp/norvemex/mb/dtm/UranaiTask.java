package jp.norvemex.mb.dtm;

import android.os.AsyncTask;

/**
 * The fortune (uranai) page fetch of the floating menu. ZoneFloatingMenu only cancels a running
 * one; nothing in the tree creates it.
 */
public abstract class UranaiTask extends AsyncTask<String, Void, String> {
}
