package jp.norvemex.mb.dtm;

import android.widget.SearchView;

/**
 * Search bar of the floating menu: submitting runs the search.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {
  private final ZoneFloatingMenu menu;

  public SearchQueryListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    menu.startSearch(query);
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    return false;
  }
}
