/*
 * Shows the detail of one contents item, looked up by the path and index passed in the intent.
 * showContents fetches the ContentsDetailItem from the contents manager and its detail at that
 * index. It then fills in the title, image, optional price, link button and "more" button. When
 * the item's "more_contents" extra names a ContentsListItem, a pager of that list's entries is set
 * up, starting at the index from the intent. If no detail is found, the detail box is hidden and a
 * not-found message is shown instead.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ZoneContentsDetailActivity extends BaseActivity {
  private String path;
  Announcement accessoryDetail;
  private ContentsListItem moreContents;
  ContentsDetailItem accessory;
  ViewPager moreItemsPager;
  MoreItemsAdapter moreItemsAdapter;
  private int index;
  /**
   * A copy of index taken in onCreate; the pager moves to it only when it is nonzero.
   */
  int initialIndex = 0;

  @Override
  protected void showContents() {
    accessory = (ContentsDetailItem) getContentsManager().find(path);
    if (accessory != null) {
      // A missing item and a missing detail at the index both lead to the not-found branch below.
      accessoryDetail = accessory.getDetail(this.index);
    } else {
      accessoryDetail = null;
    }
    Button linkButton = (Button) findViewById(R.id.linkButton);
    Button moreButton = (Button) findViewById(R.id.moreButton);
    this.moreItemsPager = (ViewPager) findViewById(R.id.moreItemsViewPager);
    if (accessoryDetail != null) {
      this.setTitle(accessoryDetail.getTitle());
      final String more = (String) accessory.extras.get("more_contents");
      ImageView iv = (ImageView) findViewById(R.id.detailImage);
      // The not-found drawable is passed as the placeholder for the image load.
      iv.setImageDrawable(getContentsManager().loadImage(
          accessoryDetail.getImage(), iv, R.drawable.btn_2_item_notfound_transparent));
      ((TextView) findViewById(R.id.detailTitle)).setText(accessoryDetail.getTitle());
      // The price box is made visible only when a price exists; otherwise it keeps the visibility
      // set in the layout.
      if (accessoryDetail.getPrice() != null) {
        ((TextView) findViewById(R.id.textPrice)).setText(String.format(
            getString(R.string.accessory_price_format), accessoryDetail.getPrice()));
        findViewById(R.id.detailPriceBox).setVisibility(View.VISIBLE);
      }
      linkButton.setText(accessoryDetail.getLinkText());
      linkButton.setOnClickListener(new LinkClickListener(this));
      moreButton.setOnClickListener(new MoreButtonListener(this, more));
      if (more != null) {
        moreContents = (ContentsListItem) getContentsManager().find(more);
      }
      if (moreContents != null) {
        moreItemsAdapter = new MoreItemsAdapter(this, moreContents.getContents());
        moreItemsPager.setOnPageChangeListener(new PagePositionListener(this));
        moreItemsPager.setPageTransformer(false, new PagerTransformListener(this));
        // Keeps up to 9 pages on each side of the current one alive, so they are not rebuilt while
        // paging.
        moreItemsPager.setOffscreenPageLimit(9);
        // Index 0 is skipped because the pager already starts there.
        if (this.initialIndex != 0) {
          moreItemsPager.setCurrentItem(initialIndex);
        }
        moreItemsPager
            .getViewTreeObserver().addOnGlobalLayoutListener(new DetailLayoutListener(this));
      }
    }
    else {
      this.setTitle(R.string.accessory_not_found_title);
      findViewById(R.id.detailBox).setVisibility(View.GONE);
      View notfound = this.findViewById(R.id.detailNotAvailable);
      notfound.setVisibility(View.VISIBLE);
      ((TextView) notfound.findViewById(R.id.detailNotFoundText))
          .setText(R.string.accessory_not_found_detail);

      linkButton.setVisibility(View.GONE);
      moreItemsPager.setVisibility(View.GONE);

      // Here the item exists but has no detail at this index, so the button shows the item's
      // "more" label and goes back through NotFoundBackListener. With no item at all, the button
      // is made INVISIBLE and keeps its space.
      if (this.accessory != null) {
        moreButton.setText(this.accessory.getMoreLabel());
        moreButton.setOnClickListener(new NotFoundBackListener(this));
      } else {
        moreButton.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contents_detail);
    Intent intent = getIntent();
    path = intent.getStringExtra("jp.norvemex.mb.dtm.ZoneAbstractContentsItem.path");
    index = intent.getIntExtra("jp.norvemex.mb.dtm.ZoneAbstractContentsItem.index", 0);
    // index defaults to 0, so a missing extra shows the first detail.
    this.initialIndex = index;
  }
}
