/*
 * Lists the valid received SMS records, newest first, each as an SmsItem holding the record id, a
 * short formatted time and a type label. loadList rebuilds the list from the database every time
 * it runs. It records in hasData whether any row came back and switches between the list and an
 * empty-state text. onCreate wires the clear button to ClearClickListener and loads once.
 * onDeleteCompleted, the DeleteListener callback, shows a toast and reloads only when the last
 * load found data.
 */
package jp.norvemex.mb.dtm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.DatabaseHelper;
import jp.norvemex.mb.util.DeleteListener;
import jp.norvemex.mb.util.MessageDialogFragment;
import jp.norvemex.mb.util.SmsItem;
import jp.norvemex.mb.util.TopItemListener;
import jp.norvemex.mb.util.Util;

public class DtmSmsListActivity extends BaseActivity implements DeleteListener, TopItemListener{

	LayoutInflater inflater;
	/**
	 * Set by every loadList, read by onDeleteCompleted to pick its toast, and reset in onDestroy.
	 */
	private boolean hasData = false;

	/**
	 * ダイアログ呼び出し
	 * @param dialog ダイアログに渡す文字列
	 */
	final void showDialog(String dialog){
        // MessageDialogFragment receives the text under the "dialog" key and is shown with the
        // fragment tag "dialog_fragment".
        Bundle b_fragment = new Bundle();
        b_fragment.putString("dialog", dialog);
        
        MessageDialogFragment dialog_fragment = new MessageDialogFragment();
        dialog_fragment.setArguments(b_fragment);
        dialog_fragment.show(getFragmentManager(), "dialog_fragment");
	}
	
	/**
	 * リスト読み込み
	 */
	private void loadList() {

	    //リスト作成処理
		ListView listView = (ListView)findViewById(R.id.sms_listView);
	    List<SmsItem> objects = new ArrayList<SmsItem>();
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Descending reception time puts the newest message at position 0. The column order gives
        // id, time and type at indices 0, 1 and 2.
        Cursor c = db.rawQuery("SELECT sms_reception_id , sms_reception_time , sms_list_type FROM sms_reception_table where sms_validity_flg = 1 order by sms_reception_time desc", null);
        try {
        	if (c.getCount() > 0) {
        		c.moveToFirst();
        		// The cursor moves forward once per pass, so getCount passes read each row exactly
        		// once, in query order.
        		for (int cnt = 0; cnt < c.getCount(); cnt++) {

                    AppLogger.debug("readC.getLong(0):" + c.getLong(0));
                    AppLogger.debug("readC.getLong(1):" + c.getLong(1));
                    AppLogger.debug("readC.getInt(2):" + c.getInt(2));
                    
        			long id = c.getLong(0);
        			long reception = c.getLong(1);
        			int listType = c.getInt(2);

            		//時間設定
        			String time = Util.formatShortDateTime(reception);
        			//種別設定
        			String type = Util.getSmsListTypeLabel(getApplicationContext(), listType);

                    // The id is kept in each item so a later step can find the database row behind
                    // a list entry.
                    objects.add(new SmsItem(id, time, type));
    		
        			c.moveToNext();
        		}
        		// Set only after every row has been added, so a true value means objects holds the
        		// full result.
        		hasData = true;
            	//表示できるデータがあった場合、ない場合の表示を消す
            	findViewById(R.id.sms_list_empty_text).setVisibility(View.INVISIBLE);
        	} else {
        		hasData = false;
        		AppLogger.debug("DBに表示できるデータがありません");        		
        		//表示できるデータがなかった場合、ない場合の表示をする
            	findViewById(R.id.sms_list_empty_text).setVisibility(View.VISIBLE);
        	}        	
        } catch (Exception e) {
        	// データ取得失敗
            e.printStackTrace();
        }finally {
             if(c != null){
                 c.close();
             }
             if(db != null){
                 db.close();
             }
             if(dbHelper != null){
                 dbHelper.close();
             }
         }
        
        // The list view is configured only after the database is closed, from the items already
        // copied into objects.
        if (hasData) {
  		  listView.setVisibility(View.VISIBLE);
  		  // A PaintDrawable of color 0 is fully transparent, so tapping a row shows no selection
  		  // highlight.
  		  listView.setSelector(new PaintDrawable(0));
  		  inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
  		  // The adapter receives this activity together with the list and its size; the size is
  		  // taken here, so the adapter is rebuilt on each load rather than updated.
  		  SmsListAdapter adapter = new SmsListAdapter(this ,getApplicationContext(), objects.size(), objects);
  		  listView.setAdapter(adapter);
  		}
  		else{
    		//DBに登録がない場合
  		    listView.setVisibility(View.INVISIBLE);
  		}

	}
	
	/**
	 * 削除処理後にリストを作り直す
	 */
	@Override
	public void onDeleteCompleted() {
		// hasData still describes the list as it was before the delete, so an empty list gets the
		// "nothing to delete" toast and no reload.
		if (hasData) {
            //Toast表示
            Toast.makeText(getApplicationContext(),getString(R.string.dtm_dialog_delete_toast),
                    Toast.LENGTH_SHORT).show();
			//リスト再作成
			loadList();
		}else{
			//データなしの場合メッセージ表示
            Toast.makeText(getApplicationContext(),getString(R.string.dtm_dialog_not_delete_toast),
                    Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dtm_sms_list);
		
		//クリアボタンリスナー
		findViewById(R.id.sms_clear).setOnClickListener(new ClearClickListener(this));
	    
		loadList();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		 hasData = false;
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the default case exists, so every menu item is handled by the superclass.
		switch(item.getItemId()){
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}
	
}
