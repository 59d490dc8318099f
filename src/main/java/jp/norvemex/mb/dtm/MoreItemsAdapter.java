/*
 * A pager adapter that builds one ImageView per announcement when the pager asks for it. It loads
 * the image through the activity's contents manager and removes the view when the pager drops the
 * page. The view itself serves as the page key, so isViewFromObject compares by identity.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Pages of the other items of the list a detail belongs to: each item's image, which opens its
 * link when tapped.
 */
public class MoreItemsAdapter extends PagerAdapter {
  private final ZoneContentsDetailActivity activity;
  private final ArrayList<Announcement> items;

  public MoreItemsAdapter(ZoneContentsDetailActivity activity, ArrayList<Announcement> items) {
    this.activity = activity;
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    final Announcement item = items.get(position);
    ImageView view = new ImageView(activity);
    // loadImage receives the target view and a fallback drawable resource.
    view.setImageDrawable(activity.getContentsManager().loadImage(item.getImage(), view,
        R.drawable.btn_2_item_notfound_transparent));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the page opens its target. When intentFor returns null, nothing starts.
        Intent intent = ContentsItemClickListener.intentFor(activity, item.getTargetType(), item.getTarget());
        if (intent != null) {
          activity.startActivity(intent);
        }
      }
    });
    // The page view is added to the container here. The returned view is the key the pager passes
    // back to destroyItem and isViewFromObject.
    container.addView(view);
    return view;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // object is the view that instantiateItem returned for this page.
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
