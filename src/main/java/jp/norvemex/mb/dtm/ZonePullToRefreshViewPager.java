/*
 * Wraps a ViewPager in the pull-to-refresh base so that a vertical pull can start a refresh. The
 * base class calls createRefreshableView to build the pager. A pull from either end is allowed
 * only after the pager has an adapter, so an empty pager never starts a refresh.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class ZonePullToRefreshViewPager extends PullToRefreshBase<View> {
	
	public ZonePullToRefreshViewPager(Context context) {
		super(context);
	}

	public ZonePullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {

		return createViewPager(context, attrs);
	}

	/**
	 * This is protected so that a subclass can return another pager. The fixed id lets
	 * findViewById(R.id.viewpager) find the pager inside this wrapper.
	 */
	protected ViewPager createViewPager(Context context, AttributeSet attrs) {

		ViewPager viewPager = new ViewPager(context, attrs);
		viewPager.setId(R.id.viewpager);
		return viewPager;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		// Both this and isReadyForPullStart() return true only once an adapter has been set.
		return ((ViewPager)getRefreshableView()).getAdapter() != null;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return ((ViewPager)getRefreshableView()).getAdapter() != null;
	}

	/**
	 * Final, so the pull direction stays vertical even though the pager itself pages sideways.
	 */
	@Override
	public final PullToRefreshBase.Orientation getPullToRefreshScrollDirection() {
		return PullToRefreshBase.Orientation.VERTICAL;
	}
}
