/*
 * Shows the speed-limit state screen and loads the current state from the server. onCreate first
 * checks the terms-of-use flag in the "pref" preferences. Without it, the agreement screen is
 * started with return code 2 and this activity finishes at once. Otherwise onCreate may clear a
 * pending notification, builds the progress dialog, wires the retry button and calls
 * fetchSpeedLimit, which posts the request through HttpPostTask with a callback. The running task
 * is kept in apiTask so onUserLeaveHint can cancel it and hide the dialog.
 */
package jp.norvemex.mb.dtm;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import jp.norvemex.mb.util.StringPair;
import jp.norvemex.mb.util.SpeedLimitView;
import jp.norvemex.mb.util.HttpPostTask;
import jp.norvemex.mb.util.Util;

/**
 * 通信速度制限状態画面
 */
public class SpeedLimitStateActivity extends BaseActivity {
  SpeedLimitView speedLimitView;
  private ProgressDialog progressDialog;

  /**
   * Holds the request in flight; fetchSpeedLimit sets it and onUserLeaveHint clears it when
   * cancelling.
   */
  HttpPostTask apiTask = null;

  View.OnClickListener createClickListener(String dest) {
    return new SpeedLimitClickListener(this, dest);
  }



  /**
   * Shows the progress dialog before starting, so it must run after onCreate has built the dialog;
   * if there is no dialog yet, showProgress does nothing. The body is the encryption request JSON
   * built for this device, posted to the traffic-state API URL, with the callback receiving the
   * result.
   */
  void fetchSpeedLimit() {
    SpeedLimitTaskCallback cb = new SpeedLimitTaskCallback(this);

    showProgress(true);

    String requestURL = Util.getCustomerTrafficStateApiUrl(getApplicationContext());
    apiTask = new HttpPostTask(getApplicationContext(), cb);
    String requestBodyString = Util.createEncryptionRequestJson(getApplicationContext(), false).toString();
    apiTask.execute(new String[] { requestURL,requestBodyString });
  }

  /**
   * Reads the cached API result from the default shared preferences, not the "pref" file that
   * holds the agreement flag; returns null when nothing has been stored.
   */
  final String getApiResult() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    return preferences.getString("speed_limit_api_result", null);
  }

  /**
   * Returns 0 when no update time has been stored.
   */
  final long getApiUpdatedTime() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    return preferences.getLong("speed_limit_api_updated_time", 0);
  }

  /**
   * Checks isShowing in both directions so that repeated calls never show or dismiss the dialog
   * twice.
   */
  protected void showProgress(boolean show) {
    if (show) {
      if (this.progressDialog != null && !this.progressDialog.isShowing()) {
        this.progressDialog.show();
      }
    } else {
      if (this.progressDialog != null && this.progressDialog.isShowing()) {
        this.progressDialog.dismiss();
      }
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 with RESULT_OK closes this screen too; other codes and results are ignored.
    switch (requestCode) {
    case 0:
      if (resultCode == RESULT_OK) {
        finish();
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_speed_limit_state);

    SharedPreferences preferences = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
    final boolean agreed = preferences.getBoolean("terms_of_use_agreed_flag-2", false);
    if (agreed == false) {
      Intent intent = new Intent(this, ZoneTermsOfUseAgreementActivity.class);
      intent.putExtra("jp.norvemex.mb.dtm.return_activity", 2);
      startActivity(intent);
      // The return skips the rest of onCreate, so no views, dialog or request are set up for a
      // user who has not agreed.
      finish();
      return;
    } else {
      // 利用規約の同意確認できた場合は、該当ノーティフィケーションを開放
      boolean cancelNotification = getIntent()
          .getBooleanExtra("jp.norvemex.mb.dtm.INTENT_CANCEL_NOTIFICATION", false);
      if (cancelNotification) {
        StringPair picControl;
        picControl = (StringPair) Util.readObjectFromFile(getApplicationContext(),
            "pict_control_limit.dat");
        // Cancels notification 1 and deletes the saved data only when the file holds data and its
        // second value is not 2; a value of 2 leaves both in place.
        if (picControl != null && 2 != Integer.parseInt(picControl.second)) {
          // ノーティフィケーション表示を解除
          NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          notificationManager.cancel(1);
          // 保存データを削除
          Util.clearPictControlLimits(getApplicationContext());
        }
      }
    }

    speedLimitView = (SpeedLimitView) findViewById(R.id.speed_limit_view);

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.now_transmitting));
    progressDialog.setCancelable(false);

    ((ImageButton) findViewById(R.id.actionButton)).setOnClickListener(new SpeedLimitRetryListener(this));

    // Runs after the dialog has been created above, so the progress indicator can show.
    fetchSpeedLimit();
  }

  @Override
  protected void onUserLeaveHint() {
    // Cancelling with interrupt allowed and then nulling the field means a second leave hint does
    // nothing.
    if (this.apiTask != null) {
      this.apiTask.cancel(true);
      this.apiTask = null;
      this.showProgress(false);
    }
  }

}
