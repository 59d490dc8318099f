/*
 * ExpandableListView whose animated open call passes the animation flag to the platform
 * expandGroup, while the close and whole-list calls use the plain platform methods. The whole-list
 * calls loop over every group of the current adapter. AnimatedAdapter makes getChildView and
 * getChildrenCount final and routes them to getChildRowView and getChildRowCount, so subclasses
 * supply child rows only through those two methods.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose adapters give their child rows through getChildRowView/getChildRowCount,
 * with calls to open or close one group or all of them.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean expandGroupAnimated(int groupPos) {
        // Returns the platform's answer, which is false when the group was already expanded.
        return expandGroup(groupPos, true);
    }

    public boolean collapseGroupAnimated(int groupPos) {
        // collapseGroup has no animation flag, so the collapse is not animated despite the name.
        return collapseGroup(groupPos);
    }

    public void expandAllGroups() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        // With no adapter set the loop does nothing; the group count is read again on every pass.
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    public void collapseAllGroups() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            collapseGroup(i);
        }
    }

    public static abstract class AnimatedAdapter extends BaseExpandableListAdapter {

        public abstract View getChildRowView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getChildRowCount(int groupPosition);

        /**
         * Final, so a subclass cannot bypass getChildRowView.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getChildRowView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        /**
         * Final, so the row count always comes from getChildRowCount.
         */
        @Override
        public final int getChildrenCount(int groupPosition) {
            return getChildRowCount(groupPosition);
        }
    }
}
