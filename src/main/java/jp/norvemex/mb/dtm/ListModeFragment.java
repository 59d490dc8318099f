/*
 * Shows the list layout of the main screen: a pager of data usage, charge and, unless
 * FeatureFlags.featureFour is set, point fragments, plus pull-to-refresh. A refresh broadcasts
 * three update requests and sets one pending flag for each; receivers registered in onResume clear
 * each flag on the matching UPDATED broadcast, and the spinner stops once all three are clear. The
 * receivers are unregistered in onPause, and the host activity must be a DataUsageBaseActivity
 * that can tell whether updates are still running.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.norvemex.mb.util.AppUtils;

public class ListModeFragment extends BaseFragment {

    /**
     * Each flag stays true from a refresh until its UPDATED broadcast arrives.
     */
    boolean pendingCharge;
    boolean pendingDataUsage;
    boolean pendingPoint;

    ListModePager pager;

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.MainActivity_list_mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and pager are built only when no view is held yet, so a later onCreateView
        // returns the same view with its fragments intact.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list_mode_main, container, false);

            View actionBar = findViewByIdSafe(R.id.list_mode_action_bar);

            pager = (ListModePager) findViewByIdSafe(R.id.listModePager);
            pager.setFragmentManager(getFragmentManager());
            pager.addFragment(new DataUsageFragment());
            pager.addFragment(new ChargeInfoFragment());

            if (!FeatureFlags.featureFour) {
                pager.addFragment(new PointInfoFragment());
            }

            // Titles and tab colors are passed in the order the fragments were added: data usage,
            // charge, point.
            pager.setToolbar((Toolbar) findViewByIdSafe(R.id.toolBar), R.string.data_usage_title, R.string.charge_info_title, R.string.point_info_title);
            pager.setTabColors(actionBar, R.color.data_usage_head, R.color.charge_info_head, R.color.point_info_head);

            swipeRefresh = (SwipeRefreshLayout) findViewByIdSafe(R.id.swipe_refresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Activity activity = activityRef.get();

                    pendingCharge = true;
                    pendingDataUsage = true;
                    // The point flag is set even when featureFour leaves out the point page, so
                    // the spinner then still waits for a POINT_INFO_UPDATED broadcast.
                    pendingPoint = true;

                    activity.sendBroadcast(new Intent("jp.norvemex.mb.dtm.REQUEST_UPDATE_CHARGE_INFO"));
                    activity.sendBroadcast(new Intent("jp.norvemex.mb.dtm.REQUEST_DATA_USAGE_UPDATE"));
                    Intent pointIntent = new Intent("jp.norvemex.mb.dtm.REQUEST_UPDATE_POINT_INFO");
                    pointIntent.putExtra("point_info_reduce_access", true);
                    activity.sendBroadcast(pointIntent);

                    AppUtils.sendGaEvent(activity.getApplication(), "手動更新", "一覧画面の更新");
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        Context context = activityRef.get();
        context.unregisterReceiver(chargeInfoReceiver);
        context.unregisterReceiver(dataUsageReceiver);
        context.unregisterReceiver(pointInfoReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = activityRef.get();
        context.registerReceiver(chargeInfoReceiver, new IntentFilter("jp.norvemex.mb.dtm.CHARGE_INFO_UPDATED"));
        context.registerReceiver(dataUsageReceiver, new IntentFilter("jp.norvemex.mb.dtm.DATA_USAGE_UPDATED"));
        context.registerReceiver(pointInfoReceiver, new IntentFilter("jp.norvemex.mb.dtm.POINT_INFO_UPDATED"));

        // abort update when no task running
        if(!((DataUsageBaseActivity)context).isAnyTaskRunning()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    BroadcastReceiver chargeInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pendingCharge = false;
            // After a refresh, if charge arrives first, data usage and point are still pending, so
            // the spinner keeps running until the last of the three arrives.
            if (!(pendingDataUsage || pendingPoint)) {
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    BroadcastReceiver dataUsageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pendingDataUsage = false;
            if (!(pendingCharge || pendingPoint)) {
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    BroadcastReceiver pointInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pendingPoint = false;
            if (!(pendingCharge || pendingDataUsage)) {
                swipeRefresh.setRefreshing(false);
            }
        }
    };
}
