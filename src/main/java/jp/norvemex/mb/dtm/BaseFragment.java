/*
 * Base for pager fragments that keeps a weak reference to the host activity from either onAttach
 * overload and retains its instance across activity recreation. On start it makes the toolbar in
 * its root view transparent. Subclasses supply the title and must assign view before onStart,
 * since the toolbar lookup goes through it.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.norvemex.mb.util.AppUtils;

public abstract class BaseFragment extends Fragment {

    PagerListener listener;
    SwipeRefreshLayout  swipeRefresh;

    /**
     * Weak so the retained fragment does not keep a destroyed activity alive; get() can return
     * null once that activity is collected.
     */
    protected WeakReference<Activity> activityRef;
    //Fragmentのルートビュー
    protected View view;
    //60日（ミリ秒）
    final long retentionMillis = 5184000000L;
    /**
     * 5184000000 ms is 60 × 24 × 3600 × 1000, so staleMillis and expiryMillis hold the same 60-day
     * span as retentionMillis.
     */
    final long staleMillis = 5184000000L;
    final long expiryMillis = 5184000000L;
    final int maxRetries = 60;
    final int maxItems = 60;
    final int timeoutMillis = 2500;
    final String emptyValue = "-";



    /**
     * Returns null until view is set.
     */
    protected View findViewByIdSafe(int id) {
        return view == null ? null : view.findViewById(id);
    }

    /**
     * タイトルを取得
     */
    abstract public CharSequence getTitle(Context context);

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    /**
     * True when the platform has no runtime permissions or READ_PHONE_STATE is granted; it reads
     * the activity stored by onAttach, so it must not be called before attachment.
     */
    protected boolean hasPhonePermission() {
        Context context = activityRef.get();
        return !AppUtils.isRuntimePermissionSupported() || AppUtils.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context replaces the reference; any other context keeps whatever the
        // Activity overload stored.
        if (context instanceof Activity){
            activityRef = new WeakReference<Activity>((Activity) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as listener and view across activity recreation,
        // which is why each onAttach refreshes activityRef.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // ツールバーの背景を透明にする
        findViewByIdSafe(R.id.toolBar).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
    }
}
/* end of class BaseFragment */
