/*
 * Shows the user's point balance from values cached in the default SharedPreferences and wires the
 * buttons for using points, refreshing or opening settings. onResume redraws from the cache and
 * then registers a receiver for the update broadcast, and onPause unregisters it, so the two must
 * stay paired. A refresh is requested by broadcasting an update intent. The reply broadcast
 * carries a result flag, which updatePointInfo combines with the stored status code and update
 * time to choose between the balance, an error text and a permission prompt.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import jp.norvemex.mb.util.AppUtils;

public class PointInfoFragment extends BaseFragment {
    final int pointInfoVersion = 1;
    /**
     * The stored status code that counts as a successful fetch.
     */
    final String successCode = "0000";

    /**
     * Set by onActivityResult when the point-use screen returns RESULT_OK, and consumed by the
     * next onResume.
     */
    boolean resultReceived = false;

    /**
     * ポイント情報の更新情報を受け取るレシーバー
     */
    BroadcastReceiver pointInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply ends any running spinner before the screen is redrawn.
            swipeRefresh.setRefreshing(false);

            // A broadcast without the result extra counts as success, so the cached values are
            // shown.
            boolean result = intent.getBooleanExtra("jp.norvemex.mb.dtm.EXTRA_POINT_INFO_RESULT", true);
            updatePointInfo(result);
        }
    };

    /**
     * ポイント情報を更新する
     * @param result 結果（通信に成功したらtrue、バックグラウンドからの呼び出しの場合は関係ない）
     */
    private void updatePointInfo(boolean result) {
        // Each call restyles the views and rebuilds every click listener, so the branch taken last
        // decides what the buttons do.
        Context context = activityRef.get();
        Typeface numDispStyle = Typeface.createFromAsset(context.getAssets(), "graph_tool/mplus-2c-bold_ascii.ttf");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String code = prefs.getString("sbif_point_status_code", null);
        long updateAt = prefs.getLong("sbif_point_info_updated", Long.MIN_VALUE);

        TextView pointView = (TextView) findViewByIdSafe(R.id.text_point);
        pointView.setTypeface(numDispStyle);

        TextView suffixView = (TextView) findViewByIdSafe(R.id.text_suffix);
        suffixView.setTypeface(numDispStyle);

        TextView messageText = (TextView) findViewByIdSafe(R.id.point_info_message);
        Button funcButton = (Button) findViewByIdSafe(R.id.func_button);
        // The button is re-enabled and reset to open the point info URL first, because an earlier
        // call may have disabled it or swapped its listener.
        funcButton.setEnabled(true);
        funcButton.setText(R.string.point_info_func_button);
        funcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.openUrl(context, UrlConfig.getPointInfoUrl(context), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        View button = findViewByIdSafe(R.id.help_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.point_info_notice_title)
                        .setMessage(R.string.point_info_notice_body)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });

        // This check comes first, so missing permission overrides any cached data. The next branch
        // needs status "0000" and an update less than 60 days old (60 × 60 × 24 × 60 × 1000 =
        // 5,184,000,000 ms). A missing update time stays Long.MIN_VALUE, so the sum remains
        // negative and the failure branch is taken.
        if (!hasPhonePermission()) {
            // READ_PHONE_STATE の権限が許可されていない場合
            pointView.setText("-");
            messageText.setText(R.string.error_permission_not_granted);
            funcButton.setText(R.string.func_button_settings);
            funcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this app's page in the system settings so the permission can be
                    // granted there.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                    startActivity(intent);
                }
            });
        } else if (result && successCode.equals(code) && (updateAt + 60L * 60L * 24L * 60L * 1000L) > System.currentTimeMillis()) {
            // ポイント情報取得が成功した場合
            int point = prefs.getInt("sbif_point_info_point", 0);
            // Locale.US grouping formats 12345 as "12,345".
            pointView.setText(String.format(Locale.US, "%,d", point));

            // With zero or fewer points, the button keeps the URL listener set above instead of
            // opening the point-use screen.
            if (point > 0) {
                // ポイントが１ポイント以上あれば利用可能とする
                funcButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request code is 1, but onActivityResult does not check it and reacts
                        // to any RESULT_OK.
                        startActivityForResult(new Intent(context, PointUseActivity.class), 1);
                    }
                });
            }
            messageText.setText("");
        } else {
            // ポイント情報の取得に失敗した場合
            pointView.setText("-");

            StringBuilder message = new StringBuilder();
            // A failed fetch shows the connection error. Otherwise a positive update time means an
            // earlier fetch stored a code, and the activity's message for that code is shown. With
            // no update time, the message stays empty.
            if (!result) {
                // 現在の通信が失敗したことを示す
                message.append(getString(R.string.point_info_connection_error));
            } else if (updateAt > 0) {
                // 前回の更新処理でのエラー
                DataUsageBaseActivity activity = (DataUsageBaseActivity) activityRef.get();
                message.append(activity.getErrorMessage(code));
            }

            // 引き続き通信処理を呼ぶかどうかで、ボタンの動作を変更
            if ("8101".equals(code) || "8202".equals(code) || "8204".equals(code)) {
                // 更新ボタンに変更
                funcButton.setText(R.string.point_info_func_refresh);
                // Only codes 8101, 8202 and 8204 turn the button into a refresh. It requests a
                // full fetch and shows the spinner, while any other code disables the button.
                funcButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshPointInfo();
                        swipeRefresh.setRefreshing(true);
                    }
                });
            } else {
                funcButton.setEnabled(false);
            }

            messageText.setText(message.toString());
        }
    }

    /**
     * Passing true lets the cached status code and update time alone decide what is shown.
     */
    private void reloadPointInfo() {
        // 一旦ネットワークには繋がずにポイント情報を再描画する
        updatePointInfo(true);
    }

    /**
     * reduce is true for pull-to-refresh, and false for the refresh button and after points are
     * used. The receiver of the request broadcast reads the flag.
     */
    private void requestPointInfoUpdate(boolean reduce) {
        Intent intent = new Intent("jp.norvemex.mb.dtm.REQUEST_UPDATE_POINT_INFO");
        intent.putExtra("point_info_reduce_access", reduce);
        activityRef.get().sendBroadcast(intent);
    }

    /**
     * ポイント情報を更新する
     */
    private void refreshPointInfo() {
        // 繋がる場合は繋げにいく状態で更新
        requestPointInfoUpdate(false);
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.MainActivity_point_info);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // ポイント利用の結果が変更された場合だけresumeされたら画面更新を行うようにする
            resultReceived = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused when the fragment's view is requested again, so the
        // layout-mode setup below runs only on first creation.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_point_info, container, false);

            Toolbar toolbar = (Toolbar) findViewByIdSafe(R.id.toolBar);
            toolbar.setTitle(R.string.point_info_title);

            swipeRefresh = (SwipeRefreshLayout) findViewByIdSafe(R.id.swipe_refresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh asks with reduce set to true, unlike the refresh button.
                    requestPointInfoUpdate(true);

                    // 手動更新のイベントを送る
                    AppUtils.sendGaEvent(activityRef.get().getApplication(), "手動更新", "Tポイント画面の更新");
                }
            });

            // 1: ドロワーモード
            if (LayoutModePreference.getLayoutMode(activityRef.get()) == 1) {
                // ドロワーモードの場合はドロワーが開くアクションがあるのでスペーサーを表示して空ける
                findViewByIdSafe(R.id.indicator_spacer).setVisibility(View.VISIBLE);
            } else {
                // スペーサーは必要ないのでgoneにする
                swipeRefresh.setEnabled(false);
                // Outside drawer mode, pull-to-refresh is switched off and the action bar is
                // hidden. The help button is made invisible and fully transparent.
                findViewByIdSafe(R.id.action_bar).setVisibility(View.GONE);

                View optionButton = findViewByIdSafe(R.id.help_button);
                optionButton.setVisibility(View.INVISIBLE);
                optionButton.setAlpha(0f);
                if (listener != null) {
                    listener.onPageChanged(R.id.help_button, true);
                }

                // パネルのクリックをリスナーに通知する
                View basePanel = findViewByIdSafe(R.id.base_panel);
                // Header taps are passed to the listener along with the whole fragment view.
                basePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onHeaderClicked(PointInfoFragment.this.view);
                        }
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must match the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        activityRef.get().unregisterReceiver(pointInfoReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is redrawn from the cache before the receiver is registered, so cached values
        // show until a reply arrives.
        reloadPointInfo();

        Context context = activityRef.get();
        context.registerReceiver(pointInfoReceiver, new IntentFilter("jp.norvemex.mb.dtm.POINT_INFO_UPDATED"));
        // Drawer mode gives the toolbar a menu icon that asks the main activity, by broadcast, to
        // open the drawer.
        if (LayoutModePreference.getLayoutMode(context) == 1) {
            findViewByIdSafe(R.id.action_bar_spacer).setVisibility(View.GONE);

            Toolbar toolbar = (Toolbar) findViewByIdSafe(R.id.toolBar);
            toolbar.setNavigationIcon(R.drawable.ic_menu_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityRef.get().sendBroadcast(new Intent("jp.norvemex.mb.dtm.MainActivity.INTENT_OPEN_DRAWER"));
                }
            });
        }

        // The context must be a DataUsageBaseActivity. The spinner is stopped only when no point
        // task is running, so a task started earlier keeps it spinning.
        DataUsageBaseActivity activity = (DataUsageBaseActivity) context;
        if (!activity.isPointInfoTaskRunning()) {
            // 特に処理中じゃないのでぐるぐるは消す
            swipeRefresh.setRefreshing(false);
        }

        // After a successful point use, the data is fetched again with the spinner showing. The
        // flag is then cleared so a later resume does not repeat the fetch.
        if (resultReceived) {
            swipeRefresh.setRefreshing(true);
            refreshPointInfo();
            resultReceived = false;
        }
    }
}
