/*
 * Waits for the device to be on a mobile (cellular) connection and closes with RESULT_OK as soon
 * as one is seen. It checks on creation, on every resume, and on each connectivity-change
 * broadcast while the activity exists. Creation also clears the stored speed-limit result, billing
 * and point preferences, and saves tutorial progress the way Tutorial010Activity does. The
 * doCellular button returns RESULT_OK without checking the connection, after passing the checkbox
 * state to FidoUtil.setTutorial011Disabled. The checkbox is an image button whose background swaps
 * between a checked and an unchecked drawable. A second button toggles the same state.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial011Activity extends AppCompatActivity
{
    /**
     * Checkbox state, starting unchecked. It is flipped by both checkButton and dummyButton and
     * read only when doCellular is tapped. As a boxed Boolean it is auto-unboxed in the if tests.
     */
    Boolean checked = false;

    /**
     * モバイル回線に接続されているかを調べ、接続されている場合に自画面を終了する。
     */
    protected void checkConnectionAndFinish()
    {
        AppLogger.flush();
        // When the device is not on cellular nothing happens and the screen stays. The method can
        // run several times, from onCreate, onResume and the receiver.
        if (AppUtils.isCellularConnected(getApplicationContext()))
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives broadcasts while
     * the activity is paused or stopped.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppLogger.flush();
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo() returns null when no network is active; the null test skips
            // that case. The TYPE_MOBILE test only pre-filters, because
            // AppUtils.isCellularConnected makes the final decision.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                // モバイル回線が有効になった
                AppLogger.flush();
                checkConnectionAndFinish();
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // Finishes without setting a result, so a caller started for result gets the default
        // RESULT_CANCELED.
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_011);
        AppLogger.flush();

        AppUtils.logAuthState(getApplicationContext());

        // ネットワーク状態変化時の処理を登録して、モバイル接続時に終了する。
        registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // 画面起動時の場合、既にモバイル回線に切り替わっている場合がある。
        checkConnectionAndFinish();

        // 通信制限解除結果情報、通信額、ポイント情報を削除する。
        AppUtils.clearSpeedLimitResult(this);
        // These clears still run when checkConnectionAndFinish has just called finish(). finish()
        // only schedules the close, so the rest of onCreate, including the tutorial-state save,
        // continues.
        AppUtils.clearBillingInfoPrefs(this);
        AppUtils.clearPointInfoPrefs(this);

        findViewById(R.id.doCellular).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stores the checkbox state before returning. RESULT_OK is sent whether or not a
                // mobile connection is actually active.
                FidoUtil.setTutorial011Disabled(getApplicationContext(), checked);
                setResult(RESULT_OK);
                finish();
            }
        });

        final ImageButton closedButton = (ImageButton) findViewById(R.id.accordionClosed);
        final ImageButton openedButton = (ImageButton) findViewById(R.id.accordionOpened);
        closedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closedButton.setVisibility(View.GONE);
                openedButton.setVisibility(View.VISIBLE);
            }
        });
        openedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closedButton.setVisibility(View.VISIBLE);
                openedButton.setVisibility(View.GONE);
            }
        });

        // Holds the current state only as a background image. Each tap decodes the drawable
        // resource afresh into a new BitmapDrawable.
        final ImageButton checkButton = (ImageButton) findViewById(R.id.checkbutton);
        checkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogger.debug("tapp checkbox");
                // Flips the flag and shows the matching image. For example, from the initial
                // false, one tap gives true with oph_checkboxbutton, and a second tap gives false
                // with oph_checkboxbutton_nocheck.
                if (checked)
                {
                    checked = false;
                    Bitmap img = BitmapFactory
                            .decodeResource(
                                    getResources(),
                                    R.drawable.oph_checkboxbutton_nocheck);
                    BitmapDrawable b = new BitmapDrawable(
                            getResources(), img);
                    checkButton.setBackground(b);
                }
                else
                {
                    checked = true;
                    Bitmap img = BitmapFactory
                            .decodeResource(
                                    getResources(),
                                    R.drawable.oph_checkboxbutton);
                    BitmapDrawable b = new BitmapDrawable(
                            getResources(), img);
                    checkButton.setBackground(b);
                }
            }
        });

        Button dummyButton = (Button) findViewById(R.id.dummybutton);
        // Repeats the checkbox handler so that tapping this button flips the same flag and
        // restyles checkButton, not itself.
        dummyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogger.debug("tapp checkbox");
                if (checked)
                {
                    checked = false;
                    Bitmap img = BitmapFactory
                            .decodeResource(
                                    getResources(),
                                    R.drawable.oph_checkboxbutton_nocheck);
                    BitmapDrawable b = new BitmapDrawable(
                            getResources(), img);
                    checkButton.setBackground(b);
                }
                else
                {
                    checked = true;
                    Bitmap img = BitmapFactory
                            .decodeResource(
                                    getResources(),
                                    R.drawable.oph_checkboxbutton);
                    BitmapDrawable b = new BitmapDrawable(
                            getResources(), img);
                    checkButton.setBackground(b);
                }
            }
        });

        // Same precondition as in Tutorial010Activity: a null calling activity is only avoided
        // when this screen is launched for result.
        String proceedActivity = getCallingActivity().getClassName();
        FidoUtil.SequenceState sequenceState = FidoUtil.determineSequence(Tutorial011Activity.this);
        FidoUtil.saveTutorialState(getApplicationContext(), sequenceState, proceedActivity, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppLogger.flush();
        // Pairs with registerReceiver in onCreate. Removing it would leave the receiver registered
        // after the activity is destroyed.
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLogger.flush();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLogger.flush();

        // 画面復帰時に接続状態を再確認する。
        checkConnectionAndFinish();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppLogger.flush();
    }
}
