/*
 * A ListView used as the refreshable view of ZonePullToRefreshListView. Over-scroll events go
 * through the normal ListView handling and are then reported to the library's OverscrollHelper for
 * the container. Empty-view requests are routed to the container, which calls back into
 * setEmptyViewInternal to reach ListView's own implementation.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * The list inside ZonePullToRefreshListView: over-scrolling it pulls the refresh header, and its
 * empty view is handled by the pull-to-refresh container.
 */
class InternalListViewApi9 extends ListView implements EmptyViewMethodAccessor {
    private final ZonePullToRefreshListView container;

    InternalListViewApi9(ZonePullToRefreshListView container, Context context, AttributeSet attrs) {
        super(context, attrs);
        this.container = container;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        // The container is told after the list's own handling, and the list's own return value is
        // still what is returned.
        OverscrollHelper.overScrollBy(container, deltaX, scrollX, deltaY, scrollY, isTouchEvent);
        return returnValue;
    }

    @Override
    public void setEmptyView(View emptyView) {
        // Sent to the container rather than to ListView, so the container decides where the empty
        // view goes.
        container.setEmptyView(emptyView);
    }

    @Override
    public void setEmptyViewInternal(View emptyView) {
        // Called by the container to set the empty view on the list itself. Calling setEmptyView
        // here would loop back to the container.
        super.setEmptyView(emptyView);
    }
}
