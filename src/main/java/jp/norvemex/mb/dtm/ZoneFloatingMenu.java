/*
 * A drawer menu view. initView inflates the menu layout, puts a search bar at the top of the
 * drawer_menu container, wires each menu button to its listener class and appends a hidden
 * FloatingMenuView. The search bar is a SearchView from API 11 on, and an EditText with an image
 * button below that; either way the query ends up in startSearch, which builds the search API URL.
 * The static searchRefParam is shared by every instance and is set through
 * setCategoryToSearchApiRefParam before searching. Other methods write preferences, clear the
 * uranai cache, return to MainActivity, copy cookies and tear down the menu view.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.Util;

public class ZoneFloatingMenu extends LinearLayout {

  /**
   * Holds either a SearchView or an EditText depending on API level, so every cast follows the
   * same version check.
   */
  View searchView;
  FloatingMenuView menuView;
  private UranaiTask uranaiTask;

  /**
   * 検索リクエストを出すときのrefパラメータ
   */
  private static int searchRefParam = 1;

  public ZoneFloatingMenu(Context context) {

    super(context);
    this.initView(context);
  }

  public ZoneFloatingMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.initView(context);
  }

  private void initView(Context context) {
    inflate(context, R.layout.fragment_floatingmenu, this);
    // In the layout editor only the inflated layout is shown; the listeners and Util calls below
    // are skipped.
    if (this.isInEditMode()) {
      return;
    }

    LinearLayout searchArea;
    // API11以降の場合
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      searchArea = (LinearLayout) LayoutInflater.from(getContext())
          .inflate(R.layout.zone_custom_searchbar, null);
      this.searchView = searchArea.findViewById(R.id.zone_custom_searchview);
      ((SearchView) this.searchView).setOnQueryTextListener(new SearchQueryListener(this));
      ((SearchView) this.searchView).setIconified(false);
      ((SearchView) this.searchView).setIconifiedByDefault(false);

    }
    // API10上限の場合
    else {
      searchArea = (LinearLayout) LayoutInflater.from(getContext())
          .inflate(R.layout.zone_custom_searchbar_under_api10, null);
      this.searchView = searchArea.findViewById(R.id.zone_custom_search_edit_text);
      ((EditText) this.searchView)
          .setOnEditorActionListener(new SearchEditorActionListener(this));
      View button = searchArea.findViewById(R.id.zone_custom_search_img_button);
      button.setOnClickListener(new SearchButtonListener(this));
    }
    ((LinearLayout) this.findViewById(R.id.drawer_menu))
        .addView(searchArea, 0,
            new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Takes focus away from the search field so it is not focused when the drawer is built.
    this.searchView.clearFocus();

    View v = this.findViewById(R.id.menu_button_to_top);
    v.setOnClickListener(new TopMenuListener(this));

    v = this.findViewById(R.id.menu_button_use_policy);
    v.setOnClickListener(new PolicyMenuListener(this));

    v = this.findViewById(R.id.menu_button_version_info);
    v.setOnClickListener(new VersionMenuListener(this));

    v = this.findViewById(R.id.menu_button_pict_setting);
    v.setOnClickListener(new PictSettingMenuListener(this));

    v = this.findViewById(R.id.menu_button_favorites);
    v.setOnClickListener(new FavoritesMenuListener(this));

    v = this.findViewById(R.id.menu_button_send_feedback);
    v.setOnClickListener(new FeedbackMenuListener(this));

    v = this.findViewById(R.id.menu_button_sw_update_info);
    v.setOnClickListener(new SwUpdateMenuListener(this));

    v = this.findViewById(R.id.menu_button_login);
    v.setOnClickListener(new LoginMenuListener(this));

    v = this.findViewById(R.id.menu_button_logout);
    v.setOnClickListener(new LogoutMenuListener(this));

    // Added after the buttons and starts hidden; its scrollbars and overscroll are turned off
    // below.
    this.menuView = new FloatingMenuView(getContext());
    this.menuView.setVisibility(View.GONE);
    ((LinearLayout) this.findViewById(R.id.drawer_menu))
        .addView(this.menuView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));

    // スクロールバーとオーバースクロールを無効にする
    menuView.setVerticalScrollBarEnabled(false);
    menuView.setHorizontalScrollBarEnabled(false);
    menuView.setOverScrollMode(View.OVER_SCROLL_NEVER);

  }

  /**
   * commit writes synchronously on the calling thread, and its boolean result is ignored.
   */
  final void savePreference(String key, String value) {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this.getContext());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, value);
    editor.commit();
  }

  /**
   * カテゴリに応じて検索リクエストのrefパラメータの値を設定する。
   */
  public static void setCategoryToSearchApiRefParam(int category) {
    // Categories 0 to 6 map to ref values 1 to 7, so category 3 gives ref=4; any other value,
    // negatives included, gives 0.
    switch (category) {
      case 0:
        searchRefParam = 1;
        break;
      case 1:
        searchRefParam = 2;
        break;
      case 2:
        searchRefParam = 3;
        break;
      case 3:
        searchRefParam = 4;
        break;
      case 4:
        searchRefParam = 5;
        break;
      case 5:
        searchRefParam = 6;
        break;
      case 6:
        searchRefParam = 7;
        break;
      default:
        searchRefParam = 0;
        break;
    }
  }

  public static void clearUranaiCache(final Context context) {
    final SharedPreferences preference = PreferenceManager
        .getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = preference.edit();
    // Putting null removes these keys from SharedPreferences.
    editor.putString("zone_pref_uranai_saved_url", null);
    editor.putString("zone_pref_uranai_saved_html", null);
    editor.commit();
  }

  /**
   * 検索バーからの検索リクエストを実行する。
   * @param query 検索したい文字列
   */
  void startSearch(String query) {
    try {
      int sbz_ver = Util.getManualViewerVersionCode(getContext());
      // The query and device model are URL-encoded as UTF-8, so for the query "a b" the string
      // starts "?kw=a+b&ie=u". "&ty=app" is added only when the manual viewer version code is at
      // least 1413033. The result is appended directly to the base search URL.
      String targetUrl =
          "?kw=" + URLEncoder.encode(query, "UTF-8") + "&ie=u"
              + "&model=" + URLEncoder.encode(Util.getDeviceModel(getContext()), "UTF-8") +

              "&ref=" + ZoneFloatingMenu.searchRefParam +
              ((1413033 <= sbz_ver) ? "&ty=app" : "");
      String requestURL = Util.getSearchApiUrl(getContext())
          + targetUrl;
      Intent viewIntent = Util.createIntentForUrl(getContext(), requestURL, true);
      getContext().startActivity(viewIntent);
    } catch (UnsupportedEncodingException e) {
      // On an encoding failure the search is abandoned, leaving a log entry and a short toast.
      AppLogger.error("jp.norvemex.mb.dtm", "ZoneFloatingMenu", e);
      Toast.makeText(getContext(), R.string.toast_zone_menu_search_failed, Toast.LENGTH_SHORT).show();
    }
  }

  final void moveToTop() {
    Context context = this.getContext();
    // Compares exact classes, so only a MainActivity context skips starting a new one. CLEAR_TOP
    // with SINGLE_TOP reuses an existing MainActivity and drops the activities above it. The
    // MOVE_TO_TOP broadcast is sent in both cases.
    if (context.getClass() != MainActivity.class) {
      Intent topIntent = new Intent(context, MainActivity.class);
      topIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      topIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(topIntent);
    }
    Intent intent = new Intent("jp.norvemex.mb.dtm.sbz.MOVE_TO_TOP");
    context.sendBroadcast(intent);
  }

  /**
   * Detaches menuView from its parent, then clears its children and calls destroy.
   */
  public void destroyMenuView() {
    ((ViewGroup) this.menuView.getParent()).removeView(this.menuView);
    this.menuView.removeAllViews();
    this.menuView.destroy();
  }

  @Override
  protected void onDetachedFromWindow() {
    // cancel(false) lets the running work finish without interrupting it, and only a task in the
    // RUNNING state is cancelled.
    if (this.uranaiTask != null &&
        this.uranaiTask.getStatus() == AsyncTask.Status.RUNNING) {
      this.uranaiTask.cancel(false);
      AppLogger.error("uranai cancel", "cancel called");
    }
    super.onDetachedFromWindow();
  }

  /**
   * Copies every cookie stored for the fansite URL onto the host of paramUrl. The cookie string is
   * split on ";" and each trimmed "name=value" piece is set on its own. Any exception, such as a
   * malformed URI, is only logged.
   */
  final void setUranaiCookie(String paramUrl) {
    String domain;
    try {
      URI url = new URI(paramUrl);
      domain = url.getHost();

      // createInstance must be called before CookieSyncManager.getInstance, which otherwise
      // throws.
      CookieSyncManager.createInstance(this.getContext());
      CookieSyncManager.getInstance().startSync();
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().removeExpiredCookie();
      String cookies =
          CookieManager.getInstance().getCookie(getContext().getString(R.string.fansite_url));
      // When there are no cookies for the fansite URL, nothing is copied.
      if (cookies != null) {
        String[] cooky = cookies.split(";");
        for (String s : cooky) {
          s = s.trim();
          CookieManager.getInstance().setCookie(domain, s);
          CookieSyncManager.getInstance().sync();
        }
      }
    } catch (Exception e1) {
      AppLogger.error("uranai setUranaiCookie error", e1.toString());
    }
  }
}
