/*
 * Fills each SMS history row with the item's time and type text, inflating a row only when no
 * recycled one is given.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.norvemex.mb.util.SmsItem;

/**
 * Rows of the SMS history; a tap opens the message in DtmSmsDetailActivity.
 */
class SmsListAdapter extends ArrayAdapter<SmsItem> {
    private final Activity activity;

    SmsListAdapter(Activity activity, Context context, int count, List<SmsItem> items) {
        super(context, R.layout.dtm_sms_list_row, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.dtm_sms_list_row, parent, false);
        // Rows map one to one to the items list, whose size is the row count.
        final SmsItem item = getItem(position);
        ((TextView) row.findViewById(R.id.sms_list_time)).setText(item.time);
        ((TextView) row.findViewById(R.id.sms_list_type)).setText(item.type);
        // The listener is set on every call, so a recycled row opens the item now at its position
        // rather than the one it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DtmSmsDetailActivity.class);
                // The detail screen gets the history row id under the key "dtm".
                intent.putExtra("dtm", item.id);
                activity.startActivity(intent);
            }
        });
        return row;
    }
}
