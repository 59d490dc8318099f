/*
 * Shows the stored what's-new feed items in a pull-to-refresh list. A launch from a notification
 * is recorded as a tracking event before anything else. readFlags maps each saved read ID to true,
 * and filterState starts empty. Item clicks, refreshes, the mark-all-read button and the filter
 * button each go to a separate listener class that receives this activity.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.Util;

/**
 * 新着情報画面。
 */
public class ZoneWhatsNewActivity extends BaseActivity {

	ZonePullToRefreshListView listView;
	WhatsNewAdapter adapter;

	// 画面実行中のみ保持
	ArrayList readIds;

	HashMap filterState;
	// key:feed ID, value:既読か
	HashMap readFlags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whatsnew);
		setTitle(R.string.title_activity_zone_whats_new);

		boolean fromNotification = false;
		Intent intent = getIntent();
		// The extra defaults to false, so a normal launch records no tracking event.
		if (intent.getBooleanExtra("show_from_notification", false)) {
			AppLogger.info("fromNotification: true");
			fromNotification = true;
		}
		if (fromNotification) {
			Util.sendTrackingEvent(this, "新着情報", "notification_selected", null);
		}

		ArrayList mapList = FeedStore.loadItems(
				getApplicationContext(), FeedStore.whatsNewFeed);

		readIds = FeedStore.loadReadIds(getApplicationContext(), FeedStore.whatsNewFeed);
		readFlags = new HashMap();
		filterState = new HashMap();
		// Each saved read ID maps to true. IDs that have not been read are left out of the map,
		// not stored as false.
		for (String str : (ArrayList<String>) readIds) {
			readFlags.put(str, true);
		}

		adapter = new WhatsNewAdapter(this, mapList);
		listView = (ZonePullToRefreshListView) findViewById(R.id.whatsnew_list);
		listView.setOnItemClickListener(new WhatsNewItemClickListener(this));
		listView.setOnRefreshListener(new WhatsNewRefreshListener(this));
		listView.setAdapter(adapter);

		// Below API 21 a custom selector drawable is set on the inner ListView; on API 21 and
		// above the default selector is kept.
		if (Build.VERSION.SDK_INT < 21) {
			ListView list = (ListView) listView.getRefreshableView();
			list.setSelector(R.drawable.list_selector);
		}

		// button
		Button markAllReadButton = (Button) findViewById(R.id.whatsnew_mark_as_read_all_button);
		markAllReadButton.setOnClickListener(new MarkAllReadListener(this));
		Button buttonFilter = (Button) findViewById(R.id.button_filter);
		buttonFilter.setOnClickListener(new FilterButtonListener(this));

		// Passes -1 to ZoneFloatingMenu's category setter each time this screen is created.
		ZoneFloatingMenu.setCategoryToSearchApiRefParam(-1);
	}

}
