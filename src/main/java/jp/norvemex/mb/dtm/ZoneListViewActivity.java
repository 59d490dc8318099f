/*
 * Shows a pull-to-refresh list of a ContentsListItem found by the path in the intent. showContents
 * rebuilds the adapter from the item's own entries followed by the extra entries gathered in
 * items. On the first load it adds a "read more" footer when the item has a more URL; it also
 * restores the scroll position saved in onPause and adds an optional link button. A receiver for
 * the need_to_load_show_more broadcast is registered in onCreate and unregistered in onDestroy.
 * items, moreUrl and the pending flags are shared with the listener and receiver classes that take
 * this activity.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class ZoneListViewActivity extends BaseActivity {
  ZonePullToRefreshListView listView;

  /**
   * コンテンツ一覧。
   */
  ArrayList items = new ArrayList();

  /**
   * もっと見るボタンを押されたときに読み込むべきURL。
   */
  String moreUrl;
  Button moreButton;

  ContentsListItem content;
  ContentsListAdapter adapter;
  private String path;

  boolean pendingLoad = false;

  boolean pendingRefresh = false;
  /**
   * The scroll position saved in onPause: the index of the first visible row and its top in
   * pixels, both 0 until the first pause.
   */
  int firstVisiblePosition = 0;
  int firstVisibleOffset = 0;
  private final BroadcastReceiver loadMoreReceiver = new LoadMoreReceiver(this);

  final Button createMoreButton() {
    Button button = new Button(this);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setText(R.string.read_more);
    button.setOnClickListener(new ReadMoreListener(this));
    return button;
  }

  @Override
  protected void showContents() {
    this.content = (ContentsListItem) getContentsManager().find(this.path);
    // With no content, any existing rows are cleared and the refresh indicator is stopped; nothing
    // else is set up.
    if (this.content == null) {
      if (this.adapter != null) {
        adapter.clear();
      }
      this.listView.stopRefreshing();
      return;
    }
    this.setTitle(this.content.getTitle());
    // The content's list is copied into a new ArrayList, so later additions go to the copy; the
    // entries in items are appended after it.
    this.adapter = new ContentsListAdapter(this,
        new ArrayList<Announcement>(this.content.getContents()), this.content.getBaseUrl());
    if (!items.isEmpty()) {
      for (Object object : items) {
        Announcement item = (Announcement) object;
        adapter.add(item);
      }
    }
    listView.setAdapter(adapter);
    // API Level 21未満ではセレクタを指定する
    if (android.os.Build.VERSION.SDK_INT < 21) {
      ((ListView) this.listView.getRefreshableView()).setSelector(R.drawable.list_selector);
    }
    listView.setOnItemClickListener(new ContentsItemClickListener(this));
    listView.setOnRefreshListener(new ContentsRefreshListener(this));
    listView.stopRefreshing();
    // The footer is made only on a first load, when no more URL has been taken yet and there are
    // no extra entries. Any existing footer is removed first, so the list keeps a single one.
    if (moreUrl == null && items.isEmpty() && content.getMoreUrl() != null) {
      ListView list = (ListView) (listView.getRefreshableView());
      if (list.getFooterViewsCount() != 0) {
        list.removeFooterView(this.moreButton);
      }
      this.moreUrl = content.getMoreUrl();
      this.moreButton = createMoreButton();
      list.addFooterView(moreButton);
    }
    // スクロール位置を復元する。
    ((ListView) this.listView.getRefreshableView()).setSelectionFromTop(firstVisiblePosition,
        firstVisibleOffset);
    String linkCaption = (String) this.content.extras.get("link_caption");
    if (linkCaption != null) {
      LinearLayout layoutForButton =
          (LinearLayout) this.findViewById(R.id.layoutForButton);
      // Emptied first so each call leaves exactly one link button.
      layoutForButton.removeAllViews();
      Button linkButton = (Button) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.custom_button_s_arrow, null);
      linkButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      linkButton.setText(linkCaption);
      linkButton.setOnClickListener(new LinkButtonListener(this));
      layoutForButton.addView(linkButton);
    }
    listView.setOnPullEventListener(new ContentsPullEventListener(this));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_listview);
    this.setTitle("");
    path = getIntent().getStringExtra("jp.norvemex.mb.dtm.ZoneAbstractContentsItem.path");
    listView = (ZonePullToRefreshListView) findViewById(R.id.listView);
    registerReceiver(loadMoreReceiver, new IntentFilter("jp.norvemex.mb.dtm.need_to_load_show_more"));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registerReceiver call in onCreate.
    this.unregisterReceiver(this.loadMoreReceiver);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // スクロール位置を保存
    firstVisiblePosition = ((ListView) this.listView.getRefreshableView())
        .getFirstVisiblePosition();
    // When no rows are shown, the previous offset is kept.
    if (((ListView) listView.getRefreshableView()).getChildCount() > 0) {
      firstVisibleOffset = ((ListView) this.listView.getRefreshableView()).getChildAt(0)
          .getTop();
    }
  }
}
