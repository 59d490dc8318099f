/*
 * Shows the software update notices. Opening from a notification (the show_from_notification
 * extra) sends a tracking event. The sw_update_available flag in the "pref" preferences is then
 * cleared. The notices come from UpdateInfoLoader in an AsyncTask. showUpdateInfo receives them on
 * the UI thread and shows either an empty text or a list bound to UpdateInfoAdapter with
 * UpdateItemClickListener.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.Util;

public class SoftwareUpdateInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_software_update_info);
        setTitle(R.string.sw_update_title);

        Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra("show_from_notification", false);
        if (fromNotification) {
        	AppLogger.info("fromNotification: " + fromNotification);
            Util.sendTrackingEvent(this, "ソフトウェアアップデート情報", "notification_selected", null);
        }

        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The flag is cleared as soon as the screen opens, before loading finishes or even
        // succeeds. commit writes the change synchronously.
        editor.putBoolean("sw_update_available", false);
        editor.commit();

        // The notices are fetched from the server, which is not done on the main thread.
        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... params) {
                return UpdateInfoLoader.loadUpdateInfo(getApplicationContext());
            }

            @Override
            protected void onPostExecute(ArrayList list) {
                // onPostExecute runs on the UI thread, so showUpdateInfo can touch the views
                // directly.
                showUpdateInfo(list);
            }
        }.execute();
    }

    private void showUpdateInfo(ArrayList list) {
        ListView listView = (ListView)findViewById(R.id.sw_update_list);
        TextView emptyView = (TextView)findViewById(R.id.sw_update_empty);

        // The loader's result must not be null, since isEmpty is called on it directly.
        if (list.isEmpty()) {
            // GONE rather than INVISIBLE, so the hidden list takes no space and the empty text
            // takes its place.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            UpdateInfoAdapter adapter = new UpdateInfoAdapter(this, this, list);
            listView.setAdapter(adapter);
            // The custom selector is applied only below API 21 (Lollipop); newer devices keep the
            // default.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                listView.setSelector(R.drawable.list_selector);
            }
            listView.setOnItemClickListener(new UpdateItemClickListener(this));
        }
    }

}
