package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.norvemex.mb.util.Util;

/**
 * Follows the link of a tapped announcement: other contents (1), a URL (2), the market (3) or an
 * app (4).
 */
public class ContentsItemClickListener implements AdapterView.OnItemClickListener {
  private final ZoneListViewActivity activity;

  public ContentsItemClickListener(ZoneListViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Object o = parent.getItemAtPosition(position);
    if (o instanceof Announcement) {
      Announcement item = (Announcement) o;
      // Only URL targets resolve against the list's base URL; contents ids, market links and app
      // packages are used as given.
      String target = item.getTargetType() == 2 ? activity.adapter.resolve(item.getTarget()) : item.getTarget();
      Intent intent = intentFor(activity, item.getTargetType(), target);
      if (intent != null) {
        activity.startActivity(intent);
      }
    }
  }

  static Intent intentFor(Context context, int targetType, String target) {
    switch (targetType) {
      case 1:
        Class<?> screen = new ContentsManager(context).find(target) instanceof ContentsDetailItem
            ? ZoneContentsDetailActivity.class : ZoneListViewActivity.class;
        return new Intent(context, screen)
            .putExtra("jp.norvemex.mb.dtm.ZoneAbstractContentsItem.path", target);
      case 2:
      case 3:
        return Util.createIntentForUrl(context, target, true);
      case 4:
        return context.getPackageManager().getLaunchIntentForPackage(target);
      default:
        return null;
    }
  }
}
