/*
 * Builds the top screen's menu as three TopMenuItem entries in a fixed order, each made from a
 * string array resource. Index 0 and 1 of each array give the item's texts, and index 2 gives its
 * URL. When preferences hold a value under MaintenanceUrl1, MaintenanceUrl2 or MaintenanceUrl3,
 * that value replaces the URL of the first, second or third item. setupList passes the finished
 * list to TopListAdapter on listView1. onDeleteCompleted does nothing.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.DeleteListener;
import jp.norvemex.mb.util.TopItemListener;
import jp.norvemex.mb.util.TopMenuItem;
import jp.norvemex.mb.util.Util;

/**
 * TOP画面を表示するActivityです
 *
 */
public class DtmTopActivity extends BaseActivity implements DeleteListener, TopItemListener {

	protected LayoutInflater inflater = null;

	@Override
	public void onDeleteCompleted() {
		
	}

	/**
	 * メニューの生成して返します
	 * @param menuList メニュー内容リスト
	 * @return メニュー項目のリスト
	 */
	private List buildMenuList(List menuList) {
		// Any exception ends the build early. Entries added before it stay, and the partial list
		// is returned, so the screen may show fewer than three items.
		try {

			Resources res = getResources();
			String[] usedArray = res.getStringArray(R.array.top_confirm_used);
			String[] unlimitArray = res.getStringArray(R.array.top_unlimit);
			String[] settingArray = res.getStringArray(R.array.top_unlimit_setting);
			
			// A preference key with no value is treated as null here, and the URL from the string
			// array is kept.
			String mUrl = Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl1");
			String mUrl2 = Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl2");
			String mUrl3 = Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl3");

			//「利用状況の確認」処理
			if (mUrl != null) {
				// データがある場合は設定する
			    AppLogger.info("利用状況確認URL: " + mUrl);
			    // Each array must have at least three elements. A shorter one throws inside the
			    // try, and that item and those after it are not added.
			    usedArray[2] = mUrl;
			}
			TopMenuItem listitem = new TopMenuItem(usedArray[0], usedArray[1], usedArray[2], R.drawable.dtm_top_list_situation_bar, R.drawable.dtm_top_list_situation_icon, Boolean.valueOf(false));
			menuList.add(listitem);

            //「通信制限解除」処理
			if (mUrl2 != null) {
				// データがある場合は設定する
			    AppLogger.info("制限解除URL: " + mUrl2);
			    unlimitArray[2] = mUrl2;
			}
			listitem = new TopMenuItem(unlimitArray[0], unlimitArray[1], unlimitArray[2], R.drawable.dtm_top_list_release_bar, R.drawable.dtm_top_list_release_icon, Boolean.valueOf(false));
			menuList.add(listitem);

            //「設定確認・変更」処理
			if (mUrl3 != null) {
				// データがある場合は設定する
			    AppLogger.info("設定変更URL: " + mUrl3);
			    settingArray[2] = mUrl3;
			}
			listitem = new TopMenuItem(settingArray[0], settingArray[1], settingArray[2], R.drawable.dtm_top_list_setting_bar, R.drawable.dtm_top_list_setting_icon, Boolean.valueOf(false));
			menuList.add(listitem);

		} catch(Exception e) {
			try {
                e.printStackTrace();

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// The same list object passed in is returned, filled in place.
		return menuList;
	}
	
	/**
	 * リスト項目を生成する
	 */
	private void setupList() {

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		getSharedPreferences("pref", Context.MODE_PRIVATE);
		final ListView listView = (ListView)findViewById(R.id.listView1);
		// A transparent selector (color 0), so tapped rows show no highlight.
		listView.setSelector(new PaintDrawable(0));
		List menuList = new ArrayList();
		menuList = buildMenuList(menuList);
		// The adapter is given the item count taken after building, normally 3.
		TopListAdapter adapter = new TopListAdapter(this ,getApplicationContext(), menuList.size() ,menuList);
		listView.setAdapter(adapter);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dtm_top_list);
		setupList();
	}

}
