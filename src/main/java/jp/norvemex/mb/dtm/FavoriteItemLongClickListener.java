/*
 * Handles a long press on a favourites row by showing a dialog built from the activity's context
 * menu items. Choosing the first item removes the pressed entry. Any other item opens a second
 * dialog that picks the list's sort order. Both paths write to preferences through FavoriteStore
 * and then have the activity reload its list.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * Long press on a favourite: remove it, or choose the sort order of the list.
 */
public class FavoriteItemLongClickListener implements AdapterView.OnItemLongClickListener {
  private final ZoneFavoriteListActivity activity;

  public FavoriteItemLongClickListener(ZoneFavoriteListActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Stored on the activity so the dialog's click handler, which runs later, still knows which
    // entry was pressed.
    activity.selectedFavorite = activity.adapter.getItem(position);
    new AlertDialog.Builder(activity)
        .setItems(activity.getContextMenuItems(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
              // A null replacement tells FavoriteStore.update to drop the stored entry that has
              // this URL.
              FavoriteStore.update(activity, activity.selectedFavorite, null);
              activity.reloadFavorites();
            } else {
              showSortMenu();
            }
          }
        }).show();
    // Returning true marks the long press as handled.
    return true;
  }

  private void showSortMenu() {
    new AlertDialog.Builder(activity)
        .setItems(activity.getSortMenuItems(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The chosen index is stored unchanged. FavoriteStore's comparator reads 1 to 5 as
            // specific orders and any other value as newest first.
            FavoriteStore.setOrder(activity, which);
            activity.reloadFavorites();
          }
        }).show();
  }
}
