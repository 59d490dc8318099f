/*
 * Hosts a stack of WebViews inside one activity: each window a page opens becomes a new view
 * pushed onto webViews, and the top one, held in currentWebView, is the only one shown in
 * webViewBox. setupContent builds the first view and the toolbar buttons, then routes the
 * launching intent's URL, adding a cid query pair for one host. The nested PageClient and
 * ChromeClient keep the title, progress bar and buttons current. They push views in onCreateWindow
 * and pop them through closeWindow and closeCurrentTab, with each change animated on effectImage.
 * File chooser, upload and location callbacks are parked in fields until onActivityResult or
 * onRequestPermissionsResult answers them.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

/**
 * 複数ウィンドウに対応したWebViewを表示するactivityです.
 */

public class ZoneWebViewActivity extends DataUsageBaseActivity {

  /**
   * Length in milliseconds of both the window-open and window-close animations, passed to
   * AnimationSet.setDuration.
   */
  final int animationDuration = 250;
  /**
   * Only launch URLs whose host equals this string exactly get cidQuery appended in setupContent;
   * a different subdomain or a host without the www prefix does not match.
   */
  final String allowedHost = "www.partner-store.example";
  /**
   * Name looked for in an existing query; when a cid= pair is already there, cidQuery is not added
   * again.
   */
  final String cidParam = "cid";
  /**
   * Whole name=value pair appended to allowedHost launch URLs, after & when a query exists and
   * after ? otherwise.
   */
  final String cidQuery = "cid=mysb-app";
  /**
   * When the launch URL's query has this parameter equal to newTarget, the toolbar is hidden, a
   * close button is shown and closing asks for confirmation first.
   */
  final String targetParam = "rpnl_target";
  final String newTarget = "_new";
  /**
   * Top of the webViews stack; every button, key and lifecycle handler acts on this view only.
   */
  protected WebView currentWebView;
  /**
   * Open windows in creation order. After setupContent, onCreateWindow and closeCurrentTab, the
   * last element is currentWebView, and the first is only removed in onDestroy.
   */
  protected ArrayList<WebView> webViews;
  private ProgressBar progressBar;
  private LinearLayout webViewBox;
  /**
   * Full-screen view from onShowCustomView and its callback; both are set together and cleared
   * together, and both are null when no such view is shown.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Index of currentWebView in webViews; onPageFinished compares it with each view's tag so that
   * only the shown window updates the title and buttons.
   */
  private int currentTabIndex;
  private ImageButton backButton;
  private ImageButton nextButton;
  private ImageButton reloadButton;
  private ImageButton shareButton;
  /**
   * Overlay that plays the open and close animations over a snapshot or placeholder bitmap, and is
   * left INVISIBLE when idle.
   */
  private ImageView effectImage;
  /**
   * True from setupContent until the first page finishes loading, so that first page is always
   * sent as a screen view.
   */
  private boolean pendingScreenTrack;
  /**
   * URLs, compared without query or fragment, that are sent as screen views every time they finish
   * loading.
   */
  private List<String> alwaysLoggingUrls;
  /**
   * Set only for launches with rpnl_target equal to _new; it makes closeWindow ask before closing.
   */
  boolean showCloseConfirmation;

  /**
   * Pops the top window. Any custom view is dismissed first; then, with more than one window open,
   * the top WebView is destroyed and the one beneath it is shown while a snapshot of the closed
   * page fades out over it. With a single window the activity finishes instead.
   */
  private void closeCurrentTab() {
    // A full-screen custom view belongs to the closing page, so it is torn down and the WebView
    // made visible again before the snapshot is taken.
    if (customView != null) {
      customViewCallback.onCustomViewHidden();
      webViewBox.removeView(customView);
      customView = null;
      customViewCallback = null;
      currentWebView.setVisibility(View.VISIBLE);
    }
    if (webViews.size() > 1) {
      if (currentWebView.getProgress() < 100) {
        currentWebView.stopLoading();
      }
      WebView childWebView = currentWebView;
      // The snapshot is taken while the view is still in webViewBox, so it shows the page being
      // closed.
      Bitmap b = captureView(childWebView);
      // Order matters: pause, detach from the layout, destroy, then drop from the list, so the
      // destroyed view is referenced nowhere afterwards.
      childWebView.onPause();
      webViewBox.removeView(childWebView);
      childWebView.destroy();
      webViews.remove(childWebView);
      // The new top is the last remaining element, which keeps currentWebView at the end of the
      // list.
      currentWebView = webViews.get(webViews.size() - 1);
      currentWebView.onResume();
      // A window animation still running is stopped, with its listener detached first so its end
      // handler neither hides the overlay about to show the new snapshot nor swaps views.
      if (effectImage.getVisibility() == View.VISIBLE) {
        effectImage.getAnimation().setAnimationListener(null);
        effectImage.clearAnimation();
      }
      // The open animation's end handler is what attaches a new window to webViewBox; if it was
      // cut short above, the revealed view may have no parent and is added here.
      if (currentWebView.getParent() == null) {
        webViewBox.addView(currentWebView);
      }
      effectImage.setImageBitmap(b);
      effectImage.setVisibility(View.VISIBLE);
      updateNavigationButtons();
      // The revealed window may still be loading, so the bar and the title take its current state
      // rather than a finished one.
      if (currentWebView.getProgress() < 100) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(currentWebView.getProgress());
        setTitle(R.string.now_loading);
      } else {
        progressBar.setVisibility(View.GONE);
        setTitle(currentWebView.getTitle());
      }
      // Keeps the index in line with the list so onPageFinished recognises the revealed window by
      // its tag.
      currentTabIndex = webViews.size() - 1;
      AppLogger.debug("tabs: " + webViews.size());

      // Shrinks the snapshot to half size around its centre while fading it to transparent, then
      // hides the overlay, so the closed page appears to fall away over the revealed one.
      AnimationSet as = new AnimationSet(true);
      as.addAnimation(new AlphaAnimation(1.0f, 0.0f));
      as.addAnimation(new ScaleAnimation(1.0f, 0.5f,
          1.0f, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f));
      as.setDuration(animationDuration);
      as.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          effectImage.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      effectImage.startAnimation(as);
    } else {
      // Closing the only remaining window ends the whole activity.
      finish();
    }
  }

  /**
   * Returns a 10x10 light grey RGB_565 bitmap, used where there is no real content to show: views
   * with no size in captureView and the first frame of onCreateWindow's animation.
   */
  private Bitmap createPlaceholderBitmap() {
    Bitmap placeholderBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
    placeholderBitmap.eraseColor(Color.LTGRAY);
    return placeholderBitmap;
  }

  /**
   * Draws the view into a bitmap of its current size. A view under 1 pixel in either direction,
   * such as one not yet laid out, gets the placeholder instead, because Bitmap.createBitmap
   * rejects zero sizes.
   */
  private Bitmap captureView(View view) {
    Bitmap b;
    if (view.getWidth() < 1 || view.getHeight() < 1) {
      b = createPlaceholderBitmap();
    } else {
      b = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
          Bitmap.Config.RGB_565);
      Canvas c = new Canvas(b);
      view.draw(c);
    }
    return b;
  }

  /**
   * Common entry point for close requests from the toolbar icon, the close button, the home item,
   * the back key at the start of history, a script closing its window, and windows left empty
   * after a download or external link. With showCloseConfirmation set it asks first, and cancel
   * changes nothing.
   */
  protected void closeWindow() {
    if (showCloseConfirmation) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.webview_close_confirmation_title);
      builder.setMessage(R.string.webview_close_confirmation);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          closeCurrentTab();
        }
      });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Do nothing.
        }
      });
      builder.show();
    } else {
      closeCurrentTab();
    }
  }

  /**
   * onCreateの初期化処理系を切り分けたもの
   */
  protected void setupContent(int layoutId) {
    // The layout must supply every id looked up below, including webViewBox, effectImage and the
    // four toolbar buttons.
    setContentView(layoutId);

    // Read once per setup; the fixed-size list from Arrays.asList is only used for contains checks
    // in onPageFinished.
    String[] alwaysLoggingUrlArray = getResources().getStringArray(R.array.webview_always_logging_urls);
    alwaysLoggingUrls = Arrays.asList(alwaysLoggingUrlArray);
    pendingScreenTrack = true;

    // Before Lollipop, CookieSyncManager must be created here, because onPause, onResume and
    // onStop call getInstance on it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.createInstance(this);
    }
    progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);

    // The first window gets tag 0 and is both attached to webViewBox and stored as the only
    // element of webViews, which every later handler relies on.
    currentTabIndex = 0;
    webViews = new ArrayList<>();
    webViewBox = (LinearLayout) findViewById(R.id.webViewBox);
    currentWebView = createWebView();
    currentWebView.setTag(Integer.valueOf(currentTabIndex));
    webViewBox.addView(currentWebView);
    webViews.add(currentWebView);

    effectImage = (ImageView) findViewById(R.id.effectImage);

    backButton = (ImageButton) findViewById(R.id.webViewBackButton);
    nextButton = (ImageButton) findViewById(R.id.webViewNextButton);
    reloadButton = (ImageButton) findViewById(R.id.webViewReloadButton);
    shareButton = (ImageButton) findViewById(R.id.webViewSharedButton);
    backButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (currentWebView.canGoBack()) {
          currentWebView.goBack();
        }
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (currentWebView.canGoForward()) {
          currentWebView.goForward();
        }
      }
    });
    // One button serves two roles: it stops a page whose progress is under 100 and reloads
    // otherwise, and updateNavigationButtons swaps its icon to match.
    reloadButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (currentWebView.getProgress() < 100) {
          currentWebView.stopLoading();
        } else {
          currentWebView.reload();
        }
      }
    });

    // Popup offering to send the title and URL as plain text or to open the URL in another app;
    // both go through a chooser, and a missing handler is only printed.
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PopupMenu menu = new PopupMenu(ZoneWebViewActivity.this, v);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate((R.menu.zone_share_url_menu), menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {

              case R.id.zone_share_url_menu_send_url: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentWebView.getTitle() + " " + currentWebView.getUrl());
                try {
                  startActivity(Intent.createChooser(intent, getResources().getString(R.string.webview_share_url)));
                } catch (ActivityNotFoundException e) {
                  e.printStackTrace();
                }
                break;
              }

              case R.id.zone_share_url_menu_opne_browser: {
                // With no URL loaded yet, returning false leaves the menu click unhandled.
                if (currentWebView.getUrl() == null) {
                  return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentWebView.getUrl()));
                try {
                  startActivity(Intent.createChooser(intent, getResources().getString(R.string.webview_open_in_browser)));
                } catch (ActivityNotFoundException e) {
                  e.printStackTrace();
                }
                break;
              }
            }
            return true;
          }
        });
        menu.show();
      }
    });
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);

    // Routes the launch URL by AppUtils.getUrlType. File URLs end the activity, and store links go
    // to another app, falling back to loading in the WebView if starting it throws. Anything else
    // loads here, and an intent without data leaves the first window empty.
    Intent intent = getIntent();
    if (intent != null) {
      Uri uri = intent.getData();
      String rawUrl = intent.getDataString();
      if (rawUrl != null) {
        AppLogger.debug(getClass().getSimpleName(), "Intent URL: " + rawUrl);
        switch (AppUtils.getUrlType(rawUrl)) {
          case SCHEME_FILE:
            // skip file scheme uri
            finish();
            break;
          case GOOGLE_PLAY_LINK:
            try {
              Intent lintent = AppUtils.createDefaultIntent(getApplicationContext(), rawUrl);
              startActivity(lintent);
              finish();
            } catch (Exception e) {
              currentWebView.loadUrl(rawUrl);
            }
            break;
          default:
            // The query value is compared exactly, so only rpnl_target=_new switches to the
            // close-button layout.
            if (newTarget.equals(uri.getQueryParameter(targetParam))) {
              View toolbar = findViewById(R.id.tool_bar);
              toolbar.setVisibility(View.GONE);

              View closeButton = findViewById(R.id.closeButton);
              closeButton.setVisibility(View.VISIBLE);
              closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  closeWindow();
                }
              });
              showCloseConfirmation = true;
            }

            if (allowedHost.equals(uri.getHost())) {
              StringBuilder sb = new StringBuilder();
              Pattern urlp = Pattern.compile("^([^?#]*)(\\?[^#]*)?(#.*)?$");
              Matcher m = urlp.matcher(rawUrl);
              if (m.find()) {
                sb.append(m.group(1));
                String query = m.group(2);
                String ref = m.group(3);

                if (query != null) {
                  sb.append(query);
                  // Matches only when cid= follows ? or & directly. So ?cid=7 is left alone, while
                  // ?xcid=7 still gets &cid=mysb-app appended.
                  if (!query.matches(".*[?&]" + cidParam + "=.*")) {
                    sb.append("&");
                    sb.append(cidQuery);
                  }
                } else {
                  sb.append("?");
                  sb.append(cidQuery);
                }

                if (ref != null) {
                  sb.append(ref);
                }
              } else {
                sb.append(rawUrl);
              }
              currentWebView.loadUrl(sb.toString());
            } else {
              currentWebView.loadUrl(rawUrl);
            }
            break;
        }
      }
    }
  }

  /**
   * Syncs the toolbar with currentWebView: back and forward follow its history. While progress is
   * under 100, the reload button shows the stop icon and sharing is disabled.
   */
  protected void updateNavigationButtons() {
    backButton.setEnabled(currentWebView.canGoBack());
    nextButton.setEnabled(currentWebView.canGoForward());
    if (currentWebView.getProgress() < 100) {
      reloadButton.setImageResource(R.drawable.browser_btn_stop);
      shareButton.setEnabled(false);
    } else {
      reloadButton.setImageResource(R.drawable.browser_btn_reload);
      shareButton.setEnabled(true);
    }
  }

  /**
   * Builds every window with the same clients and settings. Multiple-window support plus
   * script-opened windows route window.open calls to ChromeClient.onCreateWindow. The user agent
   * gets the resource suffix followed by the app's version name.
   */
  protected WebView createWebView() {
    WebView wv = new WebView(this);
    wv.setWebViewClient(new PageClient(this));
    wv.setWebChromeClient(new ChromeClient());
    wv.setDownloadListener(new DownloadHandler());

    WebSettings webSettings = wv.getSettings();
    webSettings.setBuiltInZoomControls(true);
    // setDisplayZoomControls only exists from Honeycomb; pinch zoom stays on while the on-screen
    // zoom buttons are hidden.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webSettings.setDisplayZoomControls(false);
    }
    webSettings.setJavaScriptEnabled(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setSupportMultipleWindows(true);
    webSettings.setGeolocationEnabled(true);
    webSettings.setDomStorageEnabled(true);
    String userAgent = webSettings.getUserAgentString() + " " + getString(R.string.webview_additional_http_user_agent) + AppUtils.getVersionName(this);
    webSettings.setUserAgentString(userAgent);
    wv.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    return wv;
  }

  /**
   * WebViewでのダウンロード処理をハンドリングするクラス.
   */
  class DownloadHandler implements DownloadListener {
    /**
     * First tries to open the URL directly with any app that handles its MIME type. Only when none
     * exists is the file queued with DownloadManager, and only in that fallback path is the window
     * closed afterwards if it never loaded a page.
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {

      AppLogger.log(url);
      AppLogger.log(userAgent);
      AppLogger.log(contentDisposition);
      AppLogger.log(mimetype);

      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        startActivity(intent);
      } catch (ActivityNotFoundException anfe) {
        AppLogger.debug("Application which can open file is not found. (" + url + ")");
        try {
          // クエリ文と幕名を除いたURLをダウンロード用に切り出す
          String[] uriStrings = url.split("[\\?#]");
          if (uriStrings.length <= 0) {
            return;
          }
          Uri uri = Uri.parse(uriStrings[0]);

          DownloadManager.Request request = new DownloadManager.Request(uri);
          request.setAllowedNetworkTypes(
              DownloadManager.Request.NETWORK_WIFI |
                  DownloadManager.Request.NETWORK_MOBILE);
          request.setMimeType(mimetype);
          request.setDescription(contentDisposition);
          // Hidden from the downloads list, but the system notification stays visible and reports
          // completion.
          request.setVisibleInDownloadsUi(false);
          request.setNotificationVisibility(
              DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

          dm.enqueue(request);
          // ダウンロード開始のトースト
          Toast.makeText(getApplicationContext(),
              getResources().getString(R.string.webview_start_downloading),
              Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          AppLogger.log("ZoneWebViewActivity", "onDownloadStart", e);
        }

        // A window opened only to start this download has an empty history, so it is closed rather
        // than left blank.
        WebBackForwardList web_his = currentWebView.copyBackForwardList();
        if (web_his.getSize() == 0) {
          // Close the window when nothing has been loaded in it.
          closeWindow();
        }
      }
    }
  }

  /**
   * Keeps the title, progress bar and buttons in step with page loads and sends screen views to
   * the application's analytics Tracker. Only INTERNET-type URLs stay inside the WebView.
   */
  class PageClient extends ActivityWebViewClient {
    Activity activity;

    public PageClient(Activity activity) {
      super(activity);
      this.activity = activity;
    }

    /**
     * INTERNET URLs return false so the WebView loads them itself. For other types, when
     * createDefaultIntent yields an intent, the URL is handed to AppUtils.openUrl and true stops
     * the WebView from loading it. When it yields null, false lets the WebView try.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
      switch (AppUtils.getUrlType(url)) {
        case INTERNET:
          AppLogger.debug("shouldOverrideUrlLoading: false with INTERNET");
          return false;
        default:
          AppLogger.debug("shouldOverrideUrlLoading: false with default");
          Intent intents = AppUtils.createDefaultIntent(getApplicationContext(), url);
          if (intents != null) {
            try {
              // The inner catch rethrows ActivityNotFoundException so it reaches the outer catch,
              // which shows the no-handler toast, while other failures are only printed.
              try {
                AppLogger.debug("ZoneWebviewActivity shouldOverrideUrlLoading and start activity");
                AppUtils.openUrl(ZoneWebViewActivity.this, url, false);
              } catch (ActivityNotFoundException ae) {
                throw ae;
              } catch (Exception e) {
                AppLogger.debug("click link and Exception");
                e.printStackTrace();
              }
            } catch (ActivityNotFoundException ae) {
              Toast.makeText(getBaseContext(),
                  getResources().getString(
                      R.string.web_open_scheme_error_msg),
                  Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
              AppLogger.log("ZoneWebViewClient", "Exception", e);
            }

            // A window opened only to follow such a link has no history, so it is closed rather
            // than left blank.
            WebBackForwardList web_his = currentWebView.copyBackForwardList();
            if (web_his.getSize() == 0) {
              // Close the window when nothing has been loaded in it.
              closeWindow();
            }
            return true;
          }
          break;
      }
      return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      // The tag set at creation identifies the window. A load finishing in a hidden window still
      // reaches the analytics step below but leaves the title and buttons alone.
      Integer tabIndex = Integer.parseInt(view.getTag().toString());
      if (tabIndex == currentTabIndex) {
        activity.setTitle(view.getTitle());
        progressBar.setVisibility(View.GONE);
        updateNavigationButtons();
      }

      // クエリ文と幕名を除いたURLを取得する
      String[] uriStrings = url.split("[\\?#]");
      if (uriStrings.length > 0) {
        if (pendingScreenTrack || alwaysLoggingUrls.contains(uriStrings[0])) {
          ZoneApplication application = (ZoneApplication) getApplication();
          Tracker tracker = application.getTracker();
          tracker.setScreenName(uriStrings[0]);
          tracker.send(new HitBuilders.ScreenViewBuilder().build());
          pendingScreenTrack = false;
        }
      }
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap favicon) {
      super.onPageStarted(v, url, favicon);
      // Unlike onPageFinished, this runs for whichever window starts loading, without checking the
      // tag.
      activity.setTitle(R.string.now_loading);
      progressBar.setVisibility(View.VISIBLE);
      updateNavigationButtons();
    }
  }

  /**
   * Handles window creation and closing, full-screen custom views, location prompts, progress and
   * file choosers for every window.
   */
  class ChromeClient extends WebChromeClient {

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
      boolean result = true;
      if (ZoneWebViewActivity.this.filePathCallback != null) {
        ZoneWebViewActivity.this.filePathCallback.onReceiveValue(null);
      }
      ZoneWebViewActivity.this.filePathCallback = filePathCallback;

      Intent intent = fileChooserParams.createIntent();
      if (AppUtils.isRuntimePermissionSupported()
          && !AppUtils.hasPermission(ZoneWebViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        pendingFileIntent = intent;
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
      } else {
        try {
          startActivityForResult(intent, fileChooserRequest);
        } catch (ActivityNotFoundException e) {
          ZoneWebViewActivity.this.filePathCallback = null;
          result = false;
        }
      }
      return result;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {
      currentWebView.onPause();
      WebView childWebView = createWebView();
      // The message's obj carries the WebViewTransport; it must be sent after setWebView for the
      // new window's content to load into the child.
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(childWebView);
      resultMsg.sendToTarget();
      webViews.add(childWebView);
      currentWebView = childWebView;
      // The child's tag equals its list index, which onPageFinished compares with currentTabIndex.
      currentTabIndex = (webViews.size() - 1);
      childWebView.setTag(Integer.valueOf(currentTabIndex));
      AppLogger.debug("tabs: " + webViews.size());

      Bitmap b = createPlaceholderBitmap();
      effectImage.setImageBitmap(b);

      // Grows the placeholder from half size at 30 percent opacity to full size and opacity around
      // its centre. The child is only attached to webViewBox when this ends.
      AnimationSet as = new AnimationSet(true);
      as.addAnimation(new AlphaAnimation(0.3f, 1.0f));
      as.addAnimation(new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
          Animation.RELATIVE_TO_SELF, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f));
      as.setDuration(animationDuration);
      as.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          effectImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // The last two elements are the covered view and the new window. The covered one leaves
          // webViewBox but stays paused in webViews so closeCurrentTab can put it back.
          WebView prevChildWebView = webViews.get(webViews.size() - 2);
          WebView nextChildWebView = webViews.get(webViews.size() - 1);
          webViewBox.removeView(prevChildWebView);
          webViewBox.addView(nextChildWebView);
          effectImage.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      effectImage.startAnimation(as);
      // Returning true tells the WebView the new window was created and handed over through
      // resultMsg.
      return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
      // Only a close request from the shown window is acted on; a hidden window closing itself is
      // ignored and stays in the stack.
      if (currentWebView == window) {
        closeWindow();
      }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
      // The prompt was withdrawn, so any parked request is dropped without an answer.
      geoCallback = null;
      geoOrigin = null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // Without fine location permission, the callback and origin are parked until
      // onRequestPermissionsResult answers them. Otherwise the origin is allowed at once, with
      // retain false so the choice is not remembered.
      if (AppUtils.isRuntimePermissionSupported()
          && !AppUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
        AppLogger.warn("LOCATION not granted");
        geoCallback = callback;
        geoOrigin = origin;
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequest);
      } else {
        callback.invoke(origin, true, false);
      }
    }

    @Override
    public void onHideCustomView() {
      // Same teardown as at the start of closeCurrentTab: the callback is told first, then the
      // view is removed and the WebView shown again.
      if (customView != null) {
        customViewCallback.onCustomViewHidden();
        webViewBox.removeView(customView);
        customView = null;
        customViewCallback = null;
        currentWebView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // Progress from any window drives the single bar, whichever window is shown.
      super.onProgressChanged(view, newProgress);
      progressBar.setProgress(newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // Only one custom view at a time: a second request is refused at once through its own
      // callback. Otherwise the WebView is hidden and the custom view fills webViewBox.
      if (customView != null) {
        callback.onCustomViewHidden();
      } else {
        currentWebView.setVisibility(View.GONE);
        webViewBox.addView(view, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        customView = view;
        customViewCallback = callback;
      }
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType, String capture) {
      if (uploadMessage != null) {
        uploadMessage.onReceiveValue(null);
      }
      uploadMessage = uploadMsg;
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType((acceptType == null || "".equals(acceptType)) ? anyMimeType : acceptType);
      startActivityForResult(Intent.createChooser(i, getString(R.string.webview_file_chooser_app)), openFileRequest);
    }

    /**
     * Same pattern as openFileChooser, but the answer is a file path resolved in onActivityResult
     * under fileChooserArrayRequest.
     */
    @SuppressWarnings("unused")
    public void showFileChooser(ValueCallback<String[]> filePathCallback,
                                String acceptType, boolean capture) {
      if (uploadMessageArray != null) {
        uploadMessageArray.onReceiveValue(null);
      }
      uploadMessageArray = filePathCallback;
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType((acceptType == null || "".equals(acceptType)) ? anyMimeType : acceptType);
      startActivityForResult(Intent.createChooser(i, getString(R.string.webview_file_chooser_app)), fileChooserArrayRequest);
    }
  }

  /**
   * Activity request codes 1 to 3 pick the chooser flow in onActivityResult. The permission codes
   * reuse 1 and 2 but are only matched in onRequestPermissionsResult.
   */
  final String anyMimeType = "*/*";
  final int fileChooserRequest = 1;
  final int openFileRequest = 2;
  /**
   * Each field holds at most one pending chooser callback; it is answered and cleared in
   * onActivityResult, or answered with null when a newer chooser replaces it.
   */
  ValueCallback<Uri> uploadMessage;
  ValueCallback<String[]> uploadMessageArray;
  ValueCallback<Uri[]> filePathCallback;
  final int fileChooserArrayRequest = 3;
  final int locationPermissionRequest = 1;
  final int storagePermissionRequest = 2;
  /**
   * Parked location request, answered and cleared in onRequestPermissionsResult or dropped by
   * onGeolocationPermissionsHidePrompt.
   */
  GeolocationPermissions.Callback geoCallback;
  String geoOrigin;
  /**
   * Chooser intent waiting for the storage permission answer, launched and cleared in
   * onRequestPermissionsResult.
   */
  Intent pendingFileIntent;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Each case answers its parked callback once and clears it, so a late or repeated result for
    // the same code does nothing. Unknown codes go to the superclass.
    switch (requestCode) {
      case fileChooserRequest: {
        if (filePathCallback != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // parseResult turns a cancelled or empty result into null; before Lollipop this path
            // can only answer null.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
          } else {
            filePathCallback.onReceiveValue(null);
          }
          filePathCallback = null;
        }
        break;
      }

      case openFileRequest: {
        if (uploadMessage != null) {
          // A cancelled pick or missing data answers null, which tells the page that no file was
          // chosen.
          Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
          uploadMessage.onReceiveValue(result);
          uploadMessage = null;
        }
        break;
      }

      case fileChooserArrayRequest: {
        if (uploadMessageArray != null) {
          String resultPath = null;
          if (data != null && resultCode == RESULT_OK) {
            // A path that AppUtils cannot resolve becomes a null answer, not an empty array.
            resultPath = AppUtils.getFilePathFromUri(this, data.getData());
          }
          if (resultPath != null) {
            uploadMessageArray.onReceiveValue(new String[]{resultPath});
          } else {
            uploadMessageArray.onReceiveValue(null);
          }
          uploadMessageArray = null;
        }
        break;
      }

      default: {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  /**
   * The toolbar's navigation icon acts as the close control for the top window.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupContent(R.layout.activity_webview);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
    toolbar.setNavigationIcon(R.drawable.webview_close);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeWindow();
      }
    });
  }

  protected void onDestroy() {
    // Every window, shown or covered, is detached and destroyed before the superclass runs, and
    // the list is emptied afterwards.
    for (WebView wv : webViews) {
      webViewBox.removeView(wv);
      wv.destroy();
    }
    webViews.clear();
    super.onDestroy();
    effectImage = null;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean handled;
    if ((keyCode == KeyEvent.KEYCODE_BACK) && !event.isCanceled()) {
      WebView webView = currentWebView;
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        closeWindow();
      }
      handled = true;
    } else {
      handled = super.onKeyUp(keyCode, event);
    }
    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    // The home item closes the top window just as the back key does at the start of history.
    if (item.getItemId() == android.R.id.home) {
      closeWindow();
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().stopSync();
    }
    // Only currentWebView is paused here; covered windows were already paused in onCreateWindow.
    currentWebView.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case locationPermissionRequest: {
        if (geoCallback != null) {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            geoCallback.invoke(geoOrigin, true, false);
          } else {
            geoCallback.invoke(geoOrigin, false, false);
          }
          geoCallback = null;
          geoOrigin = null;
        }
        break;
      }
      case storagePermissionRequest: {
        // The parked chooser is launched whether or not storage was granted; only a missing
        // chooser app answers the callback with null.
        if (pendingFileIntent != null) {
          try {
            startActivityForResult(pendingFileIntent, fileChooserRequest);
          } catch (ActivityNotFoundException e) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
          }
          pendingFileIntent = null;
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().startSync();
    }

    // Buttons are re-read from currentWebView, and only that window resumes, matching onPause.
    updateNavigationButtons();
    currentWebView.onResume();
  }

  @Override
  protected void onStop() {
    // Cookies are written to storage when the activity stops: flush on Lollipop and later, sync
    // through the manager created in setupContent before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().flush();
    } else {
      CookieSyncManager.getInstance().sync();
    }
    super.onStop();
  }
}
