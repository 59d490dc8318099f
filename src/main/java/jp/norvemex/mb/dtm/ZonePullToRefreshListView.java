/*
 * A pull-to-refresh list from the handmark library that adds stopRefreshing as a plainer name for
 * ending the refresh state. It also picks the inner ListView class by API level. The four
 * constructors only pass their arguments on to the library.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ZonePullToRefreshListView extends PullToRefreshListView {
	
	public ZonePullToRefreshListView(Context context) {
		super(context);
	}
	
	public ZonePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public ZonePullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
	}
	
	public ZonePullToRefreshListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
	}

	public void stopRefreshing() {
		onRefreshComplete();
	}

	@Override
	protected ListView createListView(Context context, AttributeSet attrs) {
		// On API 9 and above the InternalListViewApi9 variant is built, and it takes this wrapper
		// as its first argument. Older devices get the plain InternalListView.
		if (Build.VERSION.SDK_INT >= 9) {
			return new InternalListViewApi9(this, context, attrs);
		} else {
			return new InternalListView(context, attrs);
		}
	}
}
