/*
 * Draws each top-menu row from its item: title, detail text, icon and background art, and binds a
 * tap that opens the item's URL through Util.createIntent.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.norvemex.mb.util.TopMenuItem;
import jp.norvemex.mb.util.Util;

/**
 * Rows of the DTM top menu; a tap opens the row's URL.
 */
class TopListAdapter extends ArrayAdapter<TopMenuItem> {
    private final Activity activity;

    TopListAdapter(Activity activity, Context context, int count, List<TopMenuItem> items) {
        super(context, R.layout.dtm_top_list_row, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every field below is set again so no value from its
        // old item stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.dtm_top_list_row, parent, false);
        final TopMenuItem item = getItem(position);
        ((TextView) row.findViewById(R.id.top_list_title)).setText(item.title);
        ((TextView) row.findViewById(R.id.top_list_detail)).setText(item.detail);
        ((ImageView) row.findViewById(R.id.top_list_icon)).setImageResource(item.iconResId);
        row.setBackgroundResource(item.barResId);
        // Set on every call, so a recycled row opens the URL of the item it shows now.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Util.createIntent(activity, item.url);
                // When Util.createIntent returns null the tap does nothing.
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        });
        return row;
    }
}
