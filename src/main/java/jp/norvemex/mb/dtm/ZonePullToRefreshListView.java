package jp.norvemex.mb.dtm;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

public class ZonePullToRefreshListView extends com.a.a.a.u {
	
	public ZonePullToRefreshListView(Context context) {
		super(context);
	}
	
	public ZonePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public ZonePullToRefreshListView(Context context, com.a.a.a.l mode) {
		super(context, mode);
	}
	
	public ZonePullToRefreshListView(Context context, com.a.a.a.l mode, com.a.a.a.k style) {
		super(context, mode, style);
	}

	@Override
	protected ListView b(Context context, AttributeSet attrs) {
		// API 9 and above use InternalListViewApi9, and older versions use the other list class.
		// Both paths must keep working.
		if (Build.VERSION.SDK_INT >= 9) {
			return new InternalListViewApi9(this, context, attrs);
		} else {
			return new com.a.a.a.w(this, context, attrs);
		}
	}
}
