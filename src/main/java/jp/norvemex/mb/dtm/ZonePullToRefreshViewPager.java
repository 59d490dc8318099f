package jp.norvemex.mb.dtm;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ZonePullToRefreshViewPager extends com.a.a.a.g {
	
	public ZonePullToRefreshViewPager(Context context) {
		super(context);
	}

	public ZonePullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View a(Context context, AttributeSet attrs) {

		return createViewPager(context, attrs);
	}

	protected ViewPager createViewPager(Context context, AttributeSet attrs) {

		ViewPager viewPager = new ViewPager(context, attrs);
		// A fixed id lets the pager be found by R.id.viewpager and lets the system save and
		// restore its state.
		viewPager.setId(R.id.viewpager);
		return viewPager;
	}

	@Override
	protected boolean d() {
		// Both this and e() return true only once an adapter has been set.
		return ((ViewPager)getRefreshableView()).getAdapter() != null;
	}

	@Override
	protected boolean e() {
		return ((ViewPager)getRefreshableView()).getAdapter() != null;
	}

	@Override
	public final com.a.a.a.r getPullToRefreshScrollDirection() {
		return com.a.a.a.r.VERTICAL;
	}
}
