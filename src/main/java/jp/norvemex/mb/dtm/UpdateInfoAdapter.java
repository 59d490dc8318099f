/*
 * Shows each software-update notice as a row with its date and title, read from the entry's JSON
 * fields.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of the software-update notices: date and title.
 */
class UpdateInfoAdapter extends ArrayAdapter<JSONObject> {

    UpdateInfoAdapter(Context context, Activity activity, List<JSONObject> entries) {
        super(context, R.layout.sw_update_info_row, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both texts are set again each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.sw_update_info_row, parent, false);
        // optString gives an empty string for a missing date or title, so such a row shows blank
        // text instead of failing.
        JSONObject entry = getItem(position);
        ((TextView) row.findViewById(R.id.sw_update_date)).setText(entry.optString("date"));
        ((TextView) row.findViewById(R.id.sw_update_title)).setText(entry.optString("title"));
        return row;
    }
}
