/*
 * Hosts one WebView screen. onCreate configures the view, attaches a chrome client and a view
 * client, then loads one of three things: an asset page named by an intent extra, the saved state,
 * or a URL from a string resource. The view client sends each navigation through
 * handleUrlOverride, which hands non-web schemes to other apps and leaves ordinary links to the
 * WebView. onPageStarted and onPageFinished keep currentUrl, pageLoading and the refresh indicator
 * in step. A location prompt from a page waits in geoCallback and geoOrigin until a dialog or
 * onRequestPermissionsResult answers it.
 */
package com.mivorio.dev385961.app781303;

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
import android.support.v4.content.ContextCompat;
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

/**
 * Activity that shows a web page.
 */
public class Facebook64845 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult grants the page access only if every entry here comes back
	 * granted.
	 */
	private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Last page URL reported by onPageStarted, skipping about:blank. Refresh and the Retry dialog
	 * reload it, and handleLoadError compares failing URLs against it.
	 */
	private String currentUrl;
	MenuItem refreshItem;
	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it from SessionHelper the first
	 * time.
	 */
	int appTheme = -1;
	WebView webView;
	
	/**
	 * Shared by every instance; isParentReachable asks it with the string "material".
	 */
	private static MivorioActivity.NavigationHelper sharedHelper = new MivorioActivity.NavigationHelper();
	private int unusedCode = -1;

	/**
	 * While false, sms and smsto links go through startIntentForUri and other unmatched schemes
	 * load in the WebView. While true, unmatched schemes are converted into native intents
	 * instead.
	 */
	private boolean handleExternalSchemes = false;

	/**
	 * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it to show the
	 * indicator when the menu is built in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation untouched and the chrome client denies
	 * every prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Set in onResume and cleared in onPause; handleLoadError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending location prompt until a dialog button, a dialog cancel or
	 * onRequestPermissionsResult answers it. A second prompt arriving before then overwrites the
	 * first.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. Nothing is
	 * called when webView is null, and a missing method, an access error or an exception thrown
	 * inside the call is swallowed.
	 */
	private void invokeWebViewMethod(String name )
	{
		try
		{
			Method m = WebView.class.getMethod(name);
			if (m != null && webView != null)
				m.invoke(webView);
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
	}
	
	/**
	 * Expands the refresh item's action view as a loading indicator. Before onCreateOptionsMenu
	 * has set refreshItem, this does nothing.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	final class PageChromeClient extends WebChromeClient
	{
		/**
		 * An estimate of 5,000,000 bytes yields a quota of 10,000,000; the current quota and
		 * totalQuota are not consulted.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long quota, long estimatedDatabaseSize, long totalQuota,
			WebStorage.QuotaUpdater quotaUpdater)
		{
			// Setting the estimate to 2 times the size requested
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
		/**
		 * Answers in one of three ways. It denies at once when geolocation is off, and allows at
		 * once when both location permissions are already granted. Otherwise it stores the
		 * callback and requests the permissions, first showing an explaining dialog if the system
		 * says a rationale is due. Every answer passes false as the third argument, so the WebView
		 * does not remember the decision.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			if (ContextCompat.checkSelfPermission(Facebook64845.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(Facebook64845.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			
			// Stored so the dialog listeners and onRequestPermissionsResult can answer this prompt
			// later.
			geoCallback = callback;
			geoOrigin = origin;
			if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook64845.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook64845.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String alertMessage = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the same request code 1 that onRequestPermissionsResult checks
							// for.
							ActivityCompat.requestPermissions(Facebook64845.this, locationPermissions, 1);
							break;
					    case DialogInterface.BUTTON_NEGATIVE:
					    	geoCallback.invoke(geoOrigin, false, false);
					        break;				        
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with Back or an outside touch denies access, just
						// as Cancel does.
						geoCallback.invoke(geoOrigin, false, false);							
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook64845.this);
				builder.setMessage(alertMessage)
					.setPositiveButton(android.R.string.ok, buttonListener)
					.setNegativeButton(android.R.string.cancel, buttonListener)
					.setOnCancelListener(cancelListener)
					.create().show();
			}
			else  ActivityCompat.requestPermissions(Facebook64845.this, locationPermissions, 1);
		}
	}
	
	final class PageViewClient extends WebViewClient
	{
		
		/**
		 * URL most recently handed off or allowed to load, empty at first; a navigation to
		 * about:blank replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true once the activity starts. Any exception counts as failure and shows
		 * failureMessage as a toast unless it is 0. lastUrl is set before the attempt, so it
		 * records the URI even when launching fails.
		 */
		private boolean startIntentAction(String action, Uri uri, int failureMessage)
		{
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {}

			if (failureMessage != 0)
			{
				Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
		
		/**
		 * Like startIntentAction, except the intent comes from IntentUtils.createIntent and every
		 * failure shows the no-app toast.
		 */
		private boolean startIntentForUri(Uri uri, String uriScheme)
		{
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = IntentUtils.createIntent(uri, uriScheme);
				Facebook64845.this.startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(Facebook64845.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}
		
		/**
		 * Reacts only when the failing URL equals currentUrl, so failed subresources are ignored.
		 * The dialog appears only while the activity is resumed and not finishing.
		 */
		private void handleLoadError(final WebView view, String failUrl) {
			if (currentUrl != null && currentUrl.equals(failUrl)) {
				// onPageStarted skips about:blank, so currentUrl still holds the failed URL that
				// Retry reloads. onPageFinished then clears history, so Back does not land on the
				// blank page.
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook64845.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Returns true when the link is handled outside the WebView or dropped, and false when the
		 * WebView should load it. Checks run in order: app URIs, tel, sms and smsto while external
		 * schemes are off, mailto, geo, market and vnd.youtube, then either the native-intent path
		 * or the plain web path. For example, a mailto link opens ACTION_VIEW and returns true
		 * even if no email app is found.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String uriScheme = uri.getScheme();
			String uristring = uri.toString();

			// links that the app opens itself
			if (UriUtils.isAppUri(uri))
			{
				// A failed open still returns true, so the WebView never loads the app link
				// itself.
				if (!IntentUtils.openAppUri(Facebook64845.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}
			
			// ACTION_DIAL opens the dialer without placing a call. This applies whatever
			// handleExternalSchemes is set to.
			if ("tel".equals(uriScheme)) {
				startIntentAction(Intent.ACTION_DIAL, IntentBuilder.adjust(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!handleExternalSchemes && ("sms".equals(uriScheme) || "smsto".equals(uriScheme)))
			{
				startIntentForUri(IntentBuilder.adjust(uri, 5432), uriScheme);
				return true;
			}
			else if ("mailto".equals(uriScheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(uriScheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(uriScheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(uriScheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.adjust(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleExternalSchemes)
			{
				// hand the link to another app as a native intent
				Uri nativeUri = null;
				String nativeUrl = null;
				try
				{
					// Intent-style URIs are not converted; the WebView gets them with a false
					// return.
					if (UriUtils.isIntentUri(uri))
					{
						//Android managed intent that we can't reformat - try to load in view
						lastUrl = uristring;
						return false;
					}

					//attempt to convert the existing URI to a native Android intent
					nativeUri = IntentBuilder.toNativeUri(uri);
					nativeUrl = nativeUri.toString();
					try
					{
						IntentUtils.openUrl(view.getContext(), nativeUrl);
					}
					catch (ActivityNotFoundException ex) //thrown if no activity could be found to handle the converted Uri
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = nativeUrl;
					return true;
				}
				catch (Exception ex2) { } // conversion or launch failed

				// Each fallback returns true so the WebView skips the link. The toast shows the
				// intent URI reformatted if it is one, else the converted URI if conversion got
				// that far, else the original.
				if (UriUtils.isIntentUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = uristring;
					return true;
				}
				if (nativeUri!= null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(nativeUri)), Toast.LENGTH_SHORT).show();
					lastUrl = nativeUrl;
					return true;
				}
				
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uristring;
				return true;
			}
			else
			{
				// The asset webkit folder loads in the WebView without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(uristring))
					return false;
				
				// if error page then load last page attempted
				if ("about:blank".equalsIgnoreCase(uristring))
				{
					// For example, after a failed mailto launch lastUrl holds that mailto URI, so
					// the blank page sends it back through handleUrlOverride. A web URL in lastUrl
					// is loaded directly instead.
					uri = Uri.parse(lastUrl);
					boolean reloadRetry = false;
					if (uri != null)
					{
						String scheme = uri.getScheme();
						if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme)) reloadRetry = true;
					}
					if (reloadRetry) handleUrlOverride(view, uri);
					else view.loadUrl(lastUrl);
					return true;
				}
				
				//View will handle this load
				lastUrl = uristring;
				return false;
			}
		}
		
		/**
		 * Request-based overload; both overloads end in handleUrlOverride.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			return handleUrlOverride(view, req.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading and recorded in lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, collapses the indicator and pushes cookies to storage.
			pageLoading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank error page makes Back leave the activity rather than
			// step back into the failed load.
			if (url.equals("about:blank")) view.clearHistory();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps the error page from replacing the URL that refresh and
			// Retry reload.
			if (!url.equals("about:blank")) currentUrl = url;
			pageLoading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// String-based error callback; both overloads defer to handleLoadError, which filters
			// by URL.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest req,
				WebResourceError error) {
			// This overload also reports subresource failures, which handleLoadError ignores
			// unless the URL matches currentUrl.
			handleLoadError(view, req.getUrl().toString());
		}

		/**
		 * Returning true keeps the app alive when the renderer dies. The dead view is destroyed
		 * and dropped; refresh, back, onSaveInstanceState and invokeWebViewMethod check webView
		 * for null and then skip it.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}
	
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isParentReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /**
     * Setup order matters: clients and settings are applied before any load. For the first load, a
     * navigation page extra takes priority over saved state, which takes priority over the default
     * URL from resources.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Resolves the theme only while appTheme still holds -1.
		if (appTheme == -1) appTheme = SessionHelper.getThemeId(this);
	
		setToolbarTitle(R.string.Facebook64845_activity_title);
		
		// Creates the CookieSyncManager instance that onPageFinished, onPause and onResume fetch
		// with getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());
		// Left out while geolocationEnabled is false, keeping the WebView's default.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String databaseDir = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databaseDir);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie acceptance are set only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Offers each download to an app that can view the URL with its MIME type. When no
		// activity is found, it falls back to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), mimetype);
	            try {
	            	startActivity(intent);
	            } catch (ActivityNotFoundException e) {
		            IntentUtils.openUrl(webView.getContext(), url);
	            }
			}
			
		});
		
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) navigationPage = intent.getStringExtra("com.mivorio.dev385961.app781303.NAVIGATION_PAGE");
		if (navigationPage != null && !navigationPage.equals("")) {
			// The extra is appended directly to the asset folder prefix, so it must start with a
			// slash to form a path, e.g. "/a.html".
			navigationPage = "file:///android_asset/Facebook64845" + navigationPage;
			webView.loadUrl(navigationPage);	
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else webView.loadUrl(getString(R.string.Facebook64845_webview_content));

		// Places the ad banner in contentAdLayout; onDelayedAdLoad repeats the same call.
		AdBanner.show(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBanner.show(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The indicator methods need this item. A load that began before the menu existed starts
		// the indicator here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) startRefreshIndicator();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				// Reloads currentUrl rather than the view's own URL, so a refresh after the error
				// page retries the failed page. reload() is used only before any page has started.
				if (currentUrl != null) webView.loadUrl(currentUrl);
				else webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    public void onPause() {
		super.onPause();
		
		// Called through reflection, so a WebView lacking onPause is skipped.
		invokeWebViewMethod("onPause");
		
		// Cookie sync runs only while the activity is in the foreground, paired with startSync in
		// onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed  = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Answers the stored prompt only for request code 1. An empty result array counts as
    	// denial, and so does any denied entry; for example, grants of {GRANTED, DENIED} give
    	// false.
    	if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
    		boolean haveAll = true;
    		if (grantResults.length > 0) {
    			for (int result : grantResults) {
    				if (result != PackageManager.PERMISSION_GRANTED) {
    					haveAll = false;
    					break;
    				}
    			}
    		}
    		else haveAll = false;
    		geoCallback.invoke(geoOrigin, haveAll, false);
    		// Cleared so a later result with no new prompt goes to the superclass.
    		geoCallback = null;
    		geoOrigin = null;
    		return;
    	}
    	
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		// The saved history is what onCreate restores when no navigation page extra is given.
		if (webView != null) webView.saveState(outState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook64845_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
