/*
 * Shows a web page in a WebView screen, loading a bundled asset path from the launching intent,
 * else the saved view state, else a default URL from resources. Two inner clients drive the page.
 * The chrome client answers storage quota and geolocation prompts, parking a pending callback that
 * onRequestPermissionsResult later completes. The web view client tracks the current URL, runs the
 * refresh menu animation, replaces failed loads with a blank page and a retry dialog, and hands
 * non-web schemes to other apps. The activity and both clients share webView, currentUrl,
 * pageLoading and refreshItem, while lifecycle methods pause, resume and save the view alongside
 * cookie syncing.
 */
package com.mivorio.dev385961.app781303;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage640778 extends MivorioActivity {

  /**
   * Request code that links the location permission request to its answer in
   * onRequestPermissionsResult.
   */
  private static final int PERMISSION_RC = 1;

  /**
   * Both location permissions are requested together, and the result counts as granted only if
   * every one of them is granted.
   */
  private static String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
  };

  /**
   * Set in onCreate and set to null once the renderer process is lost, which is why later uses
   * check it for null first.
   */
  WebView webView;
  /**
   * True between onResume and onPause; handleLoadError builds its retry dialog only while this is
   * set.
   */
  private boolean resumed;
  MenuItem refreshItem;
  private static MivorioActivity.NavigationHelper sharedHelper = new MivorioActivity.NavigationHelper();
  /**
   * Last non-blank URL that started loading. Refresh and retry reload it, and load errors are
   * compared against it, so it is never overwritten with about:blank.
   */
  private String currentUrl;
  int appTheme = -1;
  private int lastRequestCode = -1;
  /**
   * Chooses branches in shouldOverrideUri. When true, the sms branch is skipped and any other
   * unmatched URI is converted and opened outside the view. When false, sms and smsto go through
   * startUriIntent and other URIs fall through to the special cases below.
   */
  private boolean handleExternalSchemes = true;
  /**
   * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can start the
   * animation if loading began before the menu existed.
   */
  private boolean pageLoading = false;
  /**
   * While false, the geolocation setting is not turned on and every page prompt is denied at once.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * The geolocation callback and its origin are held while a permission or rationale dialog is
   * open, and both must be set for onRequestPermissionsResult to answer the page.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage640778_activity_title);
  }

  /**
   * Calls a public no-argument WebView method by name through reflection. A null view, a missing
   * method and any invocation failure are all ignored silently. onPause and onResume use it.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView == null) {
      return;
    }
    try {
      Method method = WebView.class.getMethod(methodName);
      method.invoke(webView);
    } catch (NoSuchMethodException ex) {
      return;
    } catch (IllegalAccessException e) {
      return;
    } catch (InvocationTargetException e) {
      return;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sharedHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 means not yet read, so the theme is read only once per instance.
    if (appTheme == -1) {
      appTheme = SessionHelper.getThemeId(this);
    }

    setToolbarTitle(R.string.Custompage640778_activity_title);

    // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);

    webView.setWebChromeClient(new PageChromeClient());

    if (this.geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);

    webView.setWebViewClient(new PageWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The path is built from the package name, so package a.b gives /data/data/a.b/databases/.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and third-party cookie settings exist only from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // zoomEnabled drives all four zoom and viewport settings together, while the on-screen zoom
    // buttons stay hidden even when zoom is on.
    webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(this.zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // Downloads are handed to any app that can view the URL with its MIME type. If no such app
    // exists, the URL goes to IntentUtils.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
          long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException ex) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });

    String url = "";
    Intent intent = getIntent();
    if (intent != null) {
      // The extra may be absent, which gives null, and the check below handles that.
      url = intent.getStringExtra("com.mivorio.dev385961.app781303.NAVIGATION_PAGE");
    }
    if (url != null && !url.equals("")) {
      String assetPath = "file:///android_asset/Custompage640778" + url;
      webView.loadUrl(assetPath);
    } else {
      if (savedInstanceState != null) {
        // Saved state is restored only when no asset path was passed, and a fresh launch with
        // neither loads the default resource URL.
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Custompage640778_webview_content));
      }
    }

    // onDelayedAdLoad repeats this same banner call later.
    AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    android.view.MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so startRefreshAnimation and onPageFinished can expand and collapse its action view,
    // and it stays null until the menu is created.
    refreshItem = menu.findItem(R.id.refresh);
    // In case the page started loading before the menu was created...
    if (pageLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps through the web history. Only when there is nothing to go back to, or the
    // view is gone, does the activity handle the key.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // Reloads the tracked URL rather than the shown page, so after an error has swapped in
          // about:blank the failed page is fetched again.
          if (this.currentUrl != null) {
            webView.loadUrl(this.currentUrl);
          } else {
            webView.reload();
          }
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Pairs with startSync in onResume, so cookies sync only while the screen is in front.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // With no geolocation request pending, this case falls through to default and the result
      // goes to the superclass.
      case PERMISSION_RC:
        if (pendingGeoCallback != null && pendingGeoOrigin != null) {
          boolean granted = false;
          // An empty result array counts as denied, and otherwise a single denial denies, e.g.
          // {GRANTED, DENIED} gives false.
          if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
              if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
              }
            }
          }
          // The last argument false means the answer is not retained. Both fields are then cleared
          // so a later result cannot answer the same prompt twice.
          pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
          pendingGeoCallback = null;
          pendingGeoOrigin = null;
          return;
        }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // The saved state is restored in onCreate when no asset path is passed.
      webView.saveState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  /**
   * Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
   * Before the menu exists this does nothing, and onCreateOptionsMenu starts the animation
   * instead.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  final class PageChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants double the estimate, e.g. an estimated 1,000,000 bytes sets the quota to 2,000,000.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // Three outcomes follow: deny when geolocation is off, allow when both permissions are held,
      // and otherwise ask the user.
      if (!Custompage640778.this.geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }

      // Both permissions must already be held to allow straight away, and in that case no pending
      // state is stored.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage640778.this,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage640778.this,
          Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        return;
      }

      // Stored before asking, so the permission result or the dialog listeners can answer the page
      // later.
      Custompage640778.this.pendingGeoCallback = callback;
      Custompage640778.this.pendingGeoOrigin = origin;

      // No rationale to show, so ask for the permissions directly
      if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage640778.this,
          Manifest.permission.ACCESS_FINE_LOCATION)
          && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage640778.this,
          Manifest.permission.ACCESS_COARSE_LOCATION)) {
        ActivityCompat.requestPermissions(Custompage640778.this, locationPermissions, PERMISSION_RC);
        return;
      }

      // A rationale is due, so a dialog is shown first. OK asks for the permissions, and Cancel or
      // dismissing the dialog denies them.
      String requestText = getString(R.string.location_permission_request);

      // We need to show a dialog explaining why we need the permissions.
      DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Custompage640778.this, locationPermissions, PERMISSION_RC);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              // The denial is answered with the stored origin and callback.
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              break;
            default:
              break;
          }
          return;
        }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the dialog, e.g. with back, counts as a denial.
          pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        }
      };

      android.support.v7.app.AlertDialog.Builder dialog =
          new android.support.v7.app.AlertDialog.Builder(Custompage640778.this).setMessage(requestText)
              .setPositiveButton(android.R.string.ok, dialogListener)
              .setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener);
      dialog.create().show();
      return;
    }
  }

  final class PageWebViewClient extends WebViewClient {
    /**
     * The last URL loaded or handed out. An intercepted about:blank navigation replays it, and it
     * starts empty.
     */
    String lastUrl = "";

    // Replaces the page that failed to load and offers to retry it
    private void handleLoadError(final WebView view, String failingUrl) {
      // Only a failure of the tracked page is handled, and any other failing URL is ignored.
      if (currentUrl != null && (currentUrl.equals(failingUrl))) {

        // The blank page hides the error content. onPageStarted keeps currentUrl unchanged for it,
        // so Retry still knows the failed URL.
        view.loadUrl("about:blank");

        // No dialog is built while the screen is paused or finishing.
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage640778.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          android.support.v7.app.AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      return;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
      // History is cleared once the blank page finishes, so back leaves the screen instead of
      // returning to the blank or failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
      // The blank error page must not replace the tracked URL.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      startRefreshAnimation();
      return;
    }

    @Override
    public void onReceivedError(WebView view, int code, String description, String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      handleLoadError(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The renderer process is gone, so drop the web view
      if (Custompage640778.this.webView != null) {
        Custompage640778.this.webView.destroy();
        // Nulling the field makes the null checks in refresh, back, onSaveInstanceState and
        // invokeWebViewMethod skip the destroyed view. Returning true reports the renderer loss as
        // handled, so the app process is not killed.
        Custompage640778.this.webView = null;
      }
      return true;
    }

    /**
     * Decides per scheme whether the URI is handled outside the view (true) or loaded by the view
     * (false), updating lastUrl as it goes. The order of checks is: app URIs, tel, sms only when
     * external schemes are off, mailto, geo, market, vnd.youtube, then the external-scheme branch
     * or the special cases.
     */
    private boolean shouldOverrideUri(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriString = uri.toString();
      if (UriUtils.isAppUri(uri)) {
        if (!IntentUtils.openAppUri(Custompage640778.this, uri)) {
          Toast.makeText(
              Custompage640778.this.getApplicationContext(),
              Custompage640778.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
              Toast.LENGTH_SHORT)
              .show();
        }
        // Recorded even when opening failed, so an about:blank replay repeats the attempt.
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // A tel URI is turned into a dial URI and opened with ACTION_DIAL.
        tryStartIntent(Intent.ACTION_DIAL, IntentBuilder.adjust(UriUtils.toDialUri(uri), 5432),
            R.string.dialer_not_available);
        return true;
      } else if (!Custompage640778.this.handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startUriIntent(IntentBuilder.adjust(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        tryStartIntent(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5418),
            R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        tryStartIntent(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5418),
            R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        tryStartIntent(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5432),
            R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        tryStartIntent(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5383),
            R.string.no_app_found_to_open_url);
        return true;
      } else if (Custompage640778.this.handleExternalSchemes) {
        Uri nativeUri = null;
        String nativeUrl = null;
        try {
          // Intent URIs are left for the web view to load.
          if (UriUtils.isIntentUri(uri)) {
            lastUrl = uriString;
            return false;
          } else {
            // An ActivityNotFoundException from opening is caught inside, and any other exception
            // goes to the catch below. There, nativeUri being set shows that the conversion itself
            // succeeded.
            nativeUri = IntentBuilder.toNativeUri(uri);
            nativeUrl = nativeUri.toString();
            try {
              IntentUtils.openUrl(view.getContext(), nativeUrl);
            } catch (ActivityNotFoundException ex) {
              Toast.makeText(
                  Custompage640778.this.getApplicationContext(),
                  R.string.no_app_found_to_open_url,
                  Toast.LENGTH_SHORT).show();
            }
            lastUrl = nativeUrl;
            return true;
          }
        } catch (Exception e) {
          // The toast names the form that got furthest: the intent URI, then the converted URI,
          // then the original.
          if (UriUtils.isIntentUri(uri)) {
            Toast.makeText(
                Custompage640778.this.getApplicationContext(),
                Custompage640778.this.getString(R.string.failed_to_open_url,
                    UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                .show();
            lastUrl = uriString;
            return true;
          } else if (nativeUri != null) {
            Toast.makeText(
                Custompage640778.this.getApplicationContext(),
                Custompage640778.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(nativeUri)),
                Toast.LENGTH_SHORT).show();
            lastUrl = nativeUrl;
            return true;
          } else {
            Toast.makeText(
                Custompage640778.this.getApplicationContext(),
                Custompage640778.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
            return true;
          }
        }
      } else if ("file:///android_asset/webkit/".equals(uriString)) {
        // Only this exact asset directory URL loads in the view.
        return false;
      } else if ("about:blank".equalsIgnoreCase(uriString)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean goingBack = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)

              || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
              || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
            goingBack = true;
          }
        }

        if (goingBack) {
          shouldOverrideUri(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      // An ordinary URL loads in the view and is recorded.
      lastUrl = uriString;
      return false;
    }

    /**
     * Records the URI, then builds the intent through IntentUtils. Any failure shows a toast and
     * returns false.
     */
    private boolean startUriIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        Custompage640778.this.startActivity(intent);
        return true;
      } catch (Exception ex) {
        Toast.makeText(Custompage640778.this.getApplicationContext(), R.string.no_app_found_to_open_url,
            Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * The URI is recorded before the attempt so an about:blank replay can repeat it, and a failMsg
     * of 0 suppresses the toast.
     */
    private boolean tryStartIntent(String action, Uri uri, int failMsg) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Custompage640778.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (failMsg != 0) {
          Toast.makeText(Custompage640778.this.getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return shouldOverrideUri(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Null or empty URLs are blocked, and lastUrl is set to that value.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);
      return shouldOverrideUri(view, uri);
    }
  }

}
