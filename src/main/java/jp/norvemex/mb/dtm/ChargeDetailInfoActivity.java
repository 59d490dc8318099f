/*
 * Shows the line's bill breakdown as an expandable list. It loads the saved bill summary and a
 * filter config through AppUtils, then picks the latest closed or unclosed bill depending on
 * FeatureFlags.showClosedBill. Whitelisted groups become ChargeGroup rows that hold ChargeItem
 * children, and ChargeAdapter serves them to an AnimatedExpandableListView. The list header shows
 * the total amount and expand-all and collapse-all buttons, which group clicks, the buttons
 * themselves and a delayed check keep in step with the groups' state. When no summary is stored,
 * the list gets neither header nor adapter and stays empty.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.norvemex.mb.util.AppUtils;

public class ChargeDetailInfoActivity extends DataUsageBaseActivity {
    private ChargeAdapter adapter;
    /**
     * Animation length in milliseconds for the scroll after an animated expand. Half of it (125
     * ms) is the delay before that scroll starts, and half plus 10 (135 ms) is the delay before
     * the button-state check.
     */
    private final int scrollDuration = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail_info);

        View toolBar = findViewById(R.id.toolBar);
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.charge_info_head));
        enableHomeUp();

        // Placeholder title that is replaced below once the bill type is known; it stays if no
        // summary is stored.
        setTitle(R.string.charge_info_detail_title_default);

        final AnimatedExpandableListView listView = (AnimatedExpandableListView)findViewById(R.id.listView);
        // Runs on every layout pass, so the indicator follows width changes; it pins the group
        // indicator to the right edge, e.g. a 1080 px wide list with a 48 px indicator gets bounds
        // 1032 to 1080.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int indicatorWidth = Math.round(getResources().getDimension(R.dimen.charge_info_detail_group_indicator_width));
                int right = listView.getWidth();
                // API 18 added relative bounds, which respect layout direction; earlier versions
                // only have the absolute setter.
                if (Build.VERSION.SDK_INT >= 18) {
                    listView.setIndicatorBoundsRelative(right - indicatorWidth, right);
                } else {
                    listView.setIndicatorBounds(right - indicatorWidth, right);
                }
            }
        });

        BillSummary billSummary = AppUtils.loadBillingInfo(this);
        ServiceConfig serviceConfig = AppUtils.loadBillingInfoFilter(this);

        if (billSummary != null) {
            ArrayList<ChargeGroup> groups = new ArrayList<>();
            final MonthlyBill lineDetail;
            // Stays 0, which the header then shows as the total, when the chosen bill record is
            // missing.
            int amount = 0;
            // The closed branch takes both the groups and the total from the same closed detail.
            // The unclosed branch reads its total from a separate summary record, so its header
            // total and its group rows come from two objects.
            if (FeatureFlags.showClosedBill) {
                setTitle(R.string.charge_info_detail_title_closed);
                lineDetail = billSummary.getLatestClosedLineDetail();
                if (lineDetail != null) {
                    amount = lineDetail.getMainAmount();
                }
            } else {
                setTitle(R.string.charge_info_detail_title_unclosed);
                lineDetail = billSummary.getLatestUnclosedLineDetail();
                BillingRecord unclosedLine = billSummary.getLatestUnclosedLineSummary();
                if (unclosedLine != null) {
                    amount = unclosedLine.getAmount();
                }
            }
            if (lineDetail != null) {
                // Groups appear in whitelist order, not in the bill's own order; ids absent from
                // this bill are skipped.
                String[] mainGroups = serviceConfig.getGroupIdWhiteList();
                for (String groupId : mainGroups) {
                    BillGroup group = lineDetail.getGroup(groupId);
                    if (group != null) {
                        // 非表示項目
                        List<String> excludedItems = Arrays.asList(serviceConfig.getItemIdBlackList());
                        ArrayList<ChargeItem> items = new ArrayList<>();
                        for (BillItem item : group.getSortedItems()) {
                            if (!excludedItems.contains(item.getItemId())) {
                                String title = item.getName();
                                // Only the first replacement whose prefix starts the name applies,
                                // and the prefix is compared literally with startsWith, not as a
                                // pattern: with prefix "AB" and replacement "X", the name "ABcd"
                                // becomes "Xcd".
                                for (Replacement replacement : serviceConfig.getReplacements()) {
                                    String regex = replacement.getPrefix();
                                    if (title.startsWith(regex)) {
                                        title = replacement.getReplacement() + title.substring(regex.length());
                                        break;
                                    }
                                }
                                items.add(new ChargeItem(title, item.getFormattedAmount()));
                            }
                        }
                        // A group is added even when every item was excluded, leaving a group row
                        // with no children.
                        groups.add(new ChargeGroup(group.getName(), group.getFormattedTotal(), items));
                    }
                }
            }
            adapter = new ChargeAdapter(this, groups);
            // Created before the click listener so the listener can reach the header's buttons; it
            // is filled and attached further down.
            final LinearLayout header = new LinearLayout(this);
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true at the end consumes the click, so the list's own toggling
                    // never runs and every expand or collapse comes from these branches.
                    if (listView.isGroupExpanded(groupPosition)) {
                        listView.collapseGroupAnimated(groupPosition);
                    } else if (groupPosition == listView.getExpandableListAdapter().getGroupCount() - 1) {
                        // 最後のグループは標準の展開処理を使う
                        listView.expandGroup(groupPosition, true);
                    } else {
                        listView.expandGroupAnimated(groupPosition);
                        // The clicked row's offset from the list top; scrolling by it after half
                        // the animation brings the expanded group up to the top edge.
                        int targetPosition = v.getTop();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollBy(targetPosition, scrollDuration);
                            }
                        }, scrollDuration / 2);
                    }

                    // 展開ボタンの表示切替
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the expand delay so isGroupExpanded reflects this click;
                            // a mix of expanded and collapsed groups changes neither button.
                            boolean allExpanded = true, allCollapsed = true;
                            for (int i = 0; i < adapter.getGroupCount(); i++) {
                                if (listView.isGroupExpanded(i)) {
                                    allCollapsed = false;
                                } else {
                                    allExpanded = false;
                                }
                            }
                            if (allExpanded) {
                                header.findViewById(R.id.collapse_all).setVisibility(View.VISIBLE);
                                header.findViewById(R.id.expand_all).setVisibility(View.GONE);
                            } else if (allCollapsed) {
                                header.findViewById(R.id.collapse_all).setVisibility(View.GONE);
                                header.findViewById(R.id.expand_all).setVisibility(View.VISIBLE);
                            }
                        }
                    }, scrollDuration / 2 + 10);

                    return true;
                }
            });

            // The header is itself a row of the list, so it needs AbsListView layout params.
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            View.inflate(this, R.layout.list_charge_info_header, header);
            ((TextView)header.findViewById(R.id.amount_sum)).setText(AppUtils.formatYen(amount));
            header.findViewById(R.id.expand_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button hides itself and shows the other, so after a click only the
                    // opposite action is offered.
                    listView.expandAllGroups();
                    v.setVisibility(View.GONE);
                    header.findViewById(R.id.collapse_all).setVisibility(View.VISIBLE);
                }
            });
            header.findViewById(R.id.collapse_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.collapseAllGroups();
                    v.setVisibility(View.GONE);
                    header.findViewById(R.id.expand_all).setVisibility(View.VISIBLE);
                }
            });
            // The header is added before the adapter is set, which older platform versions require
            // for ListView headers.
            listView.addHeaderView(header);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Serves the prepared groups to the animated list; child counts and child views come through
     * getChildRowCount and getChildRowView, the AnimatedAdapter hooks, rather than the plain child
     * methods.
     */
    private class ChargeAdapter extends AnimatedExpandableListView.AnimatedAdapter {
        private ArrayList<ChargeGroup> groups;
        private LayoutInflater inflater;

        ChargeAdapter(Context context, ArrayList<ChargeGroup> groups) {
            inflater = LayoutInflater.from(context);
            this.groups = groups;
        }

        public ChargeItem getChildItem(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getChildren().get(childPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        /**
         * Ids are positions; together with hasStableIds this relies on the groups list not
         * changing after the adapter is built.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildRowCount(int groupPosition) {
            return groups.get(groupPosition).getChildCount();
        }

        @Override
        public View getChildRowView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChargeItem item = getChildItem(groupPosition, childPosition);
            // Row views are reused when the list passes one back; only the two text fields are
            // rewritten.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_charge_info_child_row, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.row_title)).setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.row_detail)).setText(item.getDetail());
            return convertView;
        }

        public ChargeGroup getGroupItem(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupItem(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ChargeGroup item = getGroupItem(groupPosition);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_charge_info_group_row, parent, false);
            }
            ((TextView)convertView.findViewById(R.id.row_title)).setText(item.getTitle());
            ((TextView)convertView.findViewById(R.id.row_detail)).setText(item.getDetail());

            return convertView;
        }
    }

    /**
     * One child row: the display title after prefix replacement and the formatted amount.
     */
    private class ChargeItem {
        private String title;
        private String detail;

        ChargeItem(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }
    }

    /**
     * A bill group's name, formatted total and visible items; the children list is the one built
     * in onCreate and is read directly by the adapter.
     */
    private class ChargeGroup {
        private String title;
        private String detail;
        private ArrayList<ChargeItem> children;

        ChargeGroup(String title, String detail, ArrayList<ChargeItem> children) {
            this.title = title;
            this.detail = detail;
            this.children = children;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }

        ArrayList<ChargeItem> getChildren() {
            return children;
        }

        int getChildCount() {
            return children.size();
        }
    }
}
