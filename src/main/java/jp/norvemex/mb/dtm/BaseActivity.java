package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base of the older screens (SMS history, DTM top, speed-limit state, update info, content portal).
 * showContents() runs on resume and again when the menu data is reloaded.
 */
public class BaseActivity extends Activity {
	private ContentsManager contentsManager;

	private final BroadcastReceiver contentsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			contentsManager = null;
			showContents();
		}
	};

	protected ContentsManager getContentsManager() {
		if (contentsManager == null) {
			contentsManager = new ContentsManager(getApplicationContext());
		}
		return contentsManager;
	}

	protected void showContents() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("jp.norvemex.mb.dtm.sbz.MENU_DID_LOAD");
		registerReceiver(contentsReceiver, filter);
		showContents();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(contentsReceiver);
		super.onPause();
	}
}
