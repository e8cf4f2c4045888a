/*
 * Robolectric tests for two web screens, Facebook64845 and Custompage640778, which show a page in
 * a WebView and route the links it taps. Most tests open each screen the way a user does, by
 * tapping its row on the Activity000 home screen and starting the screen with the intent that home
 * produced. They then drive the screen's WebViewClient, WebChromeClient and DownloadListener by
 * hand and check the intents, toasts, dialogs and loaded URLs that follow. Shadow helpers read the
 * WebView of a given activity, so each call sees the current instance even after a recreate.
 * ShadowToast and ShadowDialog state lives across loop iterations, so some tests reset it between
 * checks.
 */
package com.mivorio.dev385961.app781303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
    /**
     * Extra key that carries a page path: the tests put it on intents they build and read it from
     * intents a screen starts.
     */
    private static final String PAGE = "com.mivorio.dev385961.app781303.NAVIGATION_PAGE";
    /**
     * The screens that share the link, error, refresh, back and geolocation behaviour; most tests
     * loop over both, and refreshItem relies on this list holding only these two classes.
     */
    private static final List<Class<? extends MivorioActivity>> SCREENS =
            Arrays.asList(Facebook64845.class, Custompage640778.class);

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a screen as the user does: a tap on its line of the home screen. */
    private ActivityController<? extends MivorioActivity> openFromHome(Class<? extends MivorioActivity> screen)
    {
        // Home has to be set up fully so that the RecyclerView has laid out its rows before one is
        // clicked.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_screen_classes);
        // The row's position is taken to equal the class name's index in the string array; a class
        // missing from the array gives -1, getChildAt returns null and the click throws.
        list.getChildAt(Arrays.asList(classes).indexOf(screen.getName())).performClick();
        // Taking the intent that home started both checks that the click launched something and
        // gives the screen whatever extras home put on it.
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
    }

    private MivorioActivity open(Class<? extends MivorioActivity> screen)
    {
        return openFromHome(screen).get();
    }

    private static WebView webView(Activity screen)
    {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static ShadowWebView web(Activity screen)
    {
        return shadowOf(webView(screen));
    }

    private static WebViewClient client(Activity screen)
    {
        return web(screen).getWebViewClient();
    }

    /** A tap on a link of the page: true when the screen keeps the WebView from loading it. */
    private static boolean tap(Activity screen, String url)
    {
        // Calls the client directly with a String URL, as the WebView would for a link in the
        // page; the return value is the only sign of whether the WebView itself would load it.
        return client(screen).shouldOverrideUrlLoading(webView(screen), url);
    }

    private static Intent started(Activity screen, String action, String data)
    {
        // Consumes the next started intent, so successive calls check launches in order; if
        // nothing was started the intent is null and the next line throws.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The data string is the failure message, so a failing iteration of a link loop names its
        // link.
        assertEquals(data, action, intent.getAction());
        assertEquals(data, intent.getDataString());
        return intent;
    }

    /** Installs another app's activity that takes the action for the scheme or type. */
    private void install(String name, String scheme, String type) throws Exception
    {
        // Each name gets its own package, so installing a viewer and a browser adds two distinct
        // components.
        ComponentName component = new ComponentName("other." + name, "other." + name + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        // The activity must be known to the package manager before a filter can be attached to it;
        // with checkActivities on, only intents these filters match will resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static MenuItem refreshItem(Activity screen)
    {
        // Any screen that is not Facebook64845 is cast to Custompage640778, so a third screen
        // class would throw ClassCastException here; refreshItem is read as a field and stays null
        // until the options menu has been created.
        return screen instanceof Facebook64845 ? ((Facebook64845) screen).refreshItem
                : ((Custompage640778) screen).refreshItem;
    }

    @Test
    public void facebookLoadsItsWebPage()
    {
        MivorioActivity screen = open(Facebook64845.class);
        assertEquals("Facebook", screen.getTitle().toString());
        String url = screen.getString(R.string.Facebook64845_webview_content);
        // The URL comes from a string resource; it is used as the message so a failing check shows
        // the value.
        assertTrue(url, url.startsWith("https://"));
        assertEquals(url, web(screen).getLastLoadedUrl());
        // The ad container of this screen stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void customPageLoadsThePageItShips() throws Exception
    {
        MivorioActivity screen = open(Custompage640778.class);
        assertEquals("Custom Page", screen.getTitle().toString());
        assertEquals("file:///android_asset/Custompage640778/index.html", web(screen).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open("Custompage640778/index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<h1>") && html.contains("href=\"mivorio://"));
        }
    }

    @Test
    public void navigationPageOrSavedStateTakesThePlaceOfTheDefault()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            Intent intent = new Intent(app, screen).putExtra(PAGE, "/about.html");
            Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/about.html",
                    web(shown).getLastLoadedUrl());

            ActivityController<? extends MivorioActivity> controller = openFromHome(screen);
            // Puts a visited entry into the history; after recreate the saved state wins over the
            // default page.
            web(controller.get()).pushEntryToHistory("https://example.com/visited");
            controller.recreate();
            assertEquals("https://example.com/visited", web(controller.get()).getLastLoadedUrl());
        }
    }

    @Test
    public void appLinkOpensTheNamedScreenAtItsPage()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity shown = open(screen);
            assertTrue(tap(shown, "mivorio://Custompage640778/index.html"));
            Intent intent = shadowOf(shown).getNextStartedActivity();
            assertEquals(Custompage640778.class.getName(), intent.getComponent().getClassName());
            assertEquals("/index.html", intent.getStringExtra(PAGE));
            Activity page = Robolectric.buildActivity(Custompage640778.class, intent).setup().get();
            assertEquals("file:///android_asset/Custompage640778/index.html", web(page).getLastLoadedUrl());

            // A host that names no screen is still swallowed, but nothing starts and a toast
            // quotes the whole link.
            assertTrue(tap(shown, "mivorio://Nowhere"));
            assertNull(shadowOf(shown).getNextStartedActivity());
            assertEquals("Unable to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void schemeLinksGoToTheirApps()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity shown = open(screen);
            assertTrue(tap(shown, "tel://5550100"));
            started(shown, Intent.ACTION_DIAL, "tel:5550100");
            for (String link : new String[] { "mailto:info@example.com", "geo:0,0?q=Mumbai",
                    "market://details?id=com.example", "vnd.youtube:abc" }) {
                assertTrue(tap(shown, link));
                started(shown, Intent.ACTION_VIEW, link);
            }
        }
        // The web page lets the WebView load web links and sends sms links to a messaging app.
        MivorioActivity facebook = open(Facebook64845.class);
        // Web links return false here, so the WebView loads them in place.
        assertFalse(tap(facebook, "https://example.com/next"));
        assertTrue(tap(facebook, "sms:5550100"));
        started(facebook, Intent.ACTION_SENDTO, "sms:5550100");
        // The custom page hands every other link to the app that views it, but intent: links.
        MivorioActivity custom = open(Custompage640778.class);
        // The scheme is matched without regard to case, and the started intent carries it in lower
        // case.
        assertTrue(tap(custom, "HTTPS://example.com/next"));
        started(custom, Intent.ACTION_VIEW, "https://example.com/next");
        assertTrue(tap(custom, "sms:5550100"));
        started(custom, Intent.ACTION_VIEW, "sms:5550100");
        // intent: links are neither loaded elsewhere nor started as an intent.
        assertFalse(tap(custom, "intent://scan/#Intent;scheme=zxing;end"));
        assertNull(shadowOf(custom).getNextStartedActivity());
    }

    @Test
    public void linksNoAppTakesShowWhy()
    {
        String[][] cases = {
            { "tel:5550100", "No app found to dial the number" },
            { "mailto:info@example.com", "No email app is set up" },
            { "geo:0,0", "No app found to show the map location" },
            { "market://details?id=com.example", "No app store found to open the link" },
            { "vnd.youtube:abc", "No app found to open the link" },
        };
        // With activity checks on, Robolectric throws ActivityNotFoundException for any intent no
        // installed activity takes, so every link in the table fails to launch and must end in its
        // own toast.
        shadowOf(app).checkActivities(true);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity shown = open(screen);
            for (String[] c : cases) {
                // Reset so the toast read below can only come from this tap.
                ShadowToast.reset();
                assertTrue(tap(shown, c[0]));
                assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            }
        }
        // smsto on this screen, and https on the custom page with no browser installed, fall back
        // to the generic message.
        MivorioActivity facebook = open(Facebook64845.class);
        assertTrue(tap(facebook, "smsto:5550100"));
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
        MivorioActivity custom = open(Custompage640778.class);
        ShadowToast.reset();
        assertTrue(tap(custom, "https://example.com/next"));
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
        // A link with no scheme cannot become an intent.
        assertTrue(tap(custom, "next.html"));
        assertEquals("Unable to open next.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPageReplaysTheLastLink()
    {
        MivorioActivity shown = open(Facebook64845.class);
        tap(shown, "tel:5550100");
        // Discards the dial intent so the check below can only see the one the blank page replays.
        shadowOf(shown).getNextStartedActivity();
        // Loading about:blank repeats the last tapped link instead of showing an empty page.
        assertTrue(tap(shown, "about:blank"));
        started(shown, Intent.ACTION_DIAL, "tel:5550100");

        // A web link the WebView loads itself is also remembered, so the blank page afterwards
        // loads it into the WebView.
        assertFalse(tap(shown, "https://example.com/next"));
        assertTrue(tap(shown, "about:blank"));
        assertEquals("https://example.com/next", web(shown).getLastLoadedUrl());
    }

    @Test
    public void loadErrorOfThePageOffersRetryWhileShown()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            ActivityController<? extends MivorioActivity> controller = openFromHome(screen);
            WebView view = webView(controller.get());
            String url = "https://example.com/page";
            // Remembers what the WebView had loaded, to prove that a failed subresource changes
            // nothing.
            String loaded = web(controller.get()).getLastLoadedUrl();
            // Marks the URL as the page being loaded; only errors for this URL count as a page
            // failure.
            client(controller.get()).onPageStarted(view, url, null);
            // A failed part of the page leaves it as it is.
            client(controller.get()).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", "https://example.com/a.css");
            assertEquals(loaded, web(controller.get()).getLastLoadedUrl());
            assertEquals(0, ShadowDialog.getShownDialogs().size());

            // An error for the page itself replaces it with about:blank and opens the retry
            // dialog.
            client(controller.get()).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", url);
            assertEquals("about:blank", web(controller.get()).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Please check your connection and try again.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The retry runs through the main looper, so it must be idled before the reload shows.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, web(controller.get()).getLastLoadedUrl());

            // While paused, an error still blanks the page, but no new dialog opens: the count
            // stays at the one shown before.
            controller.pause();
            client(controller.get()).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", url);
            assertEquals("about:blank", web(controller.get()).getLastLoadedUrl());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            // Without this reset the next screen would start with one shown dialog and fail the
            // zero check above.
            ShadowDialog.reset();
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity shown = open(screen);
            // Idles the looper so the options menu is created and refreshItem is set.
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem refresh = refreshItem(shown);
            WebView view = webView(shown);
            client(shown).onPageStarted(view, "https://example.com/page", null);
            // The refresh item shows its expanded progress view only between page start and page
            // finish.
            assertTrue(refresh.isActionViewExpanded());
            client(shown).onPageFinished(view, "https://example.com/page");
            assertFalse(refresh.isActionViewExpanded());

            // Loaded directly, bypassing the client, so the refresh below must reload the page the
            // client last saw, not the blank one now shown.
            view.loadUrl("about:blank");
            assertTrue(shown.onOptionsItemSelected(refresh));
            assertEquals("https://example.com/page", web(shown).getLastLoadedUrl());
        }
    }

    @Test
    public void backStepsThroughThePageHistory()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity shown = open(screen);
            // The shadow only reports history; goBack calls are counted, not performed.
            web(shown).setCanGoBack(true);
            assertTrue(shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, web(shown).getGoBackInvocations());
            assertFalse(shown.isFinishing());
            // Once the page's renderer is gone, back leaves the screen.
            assertTrue(client(shown).onRenderProcessGone(webView(shown), null));
            // Back is still reported handled after the renderer is gone, and onBackPressed then
            // finishes the screen even though the shadow still says it can go back.
            assertTrue(shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            shown.onBackPressed();
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void geolocationIsDeniedWhileOff()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity shown = open(screen);
            // Starts as true so the check fails both when the callback denies too little and when
            // it is never called.
            boolean[] answer = { true, true };
            web(shown).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    (origin, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
            assertFalse(answer[0] || answer[1]);
        }
    }

    @Test
    public void downloadGoesToAViewerElseTheLinkOpens() throws Exception
    {
        // The viewer takes https PDFs only and the browser takes any https link, so each download
        // below has exactly one way to resolve.
        shadowOf(app).checkActivities(true);
        install("viewer", "https", "application/pdf");
        install("browser", "https", null);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity shown = open(screen);
            web(shown).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 10);
            // A type with a viewer is opened as data plus type; application/zip matches no viewer
            // filter and falls back to viewing the bare link with no type.
            Intent viewer = started(shown, Intent.ACTION_VIEW, "https://example.com/a.pdf");
            assertEquals("application/pdf", viewer.getType());
            web(shown).getDownloadListener().onDownloadStart("https://example.com/a.zip", "", "", "application/zip", 10);
            assertNull(started(shown, Intent.ACTION_VIEW, "https://example.com/a.zip").getType());
        }
    }

    @Test
    public void upArrowReturnsToTheHomeScreen()
    {
        MivorioActivity shown = open(Facebook64845.class);
        // The home item starts Activity000 and finishes this screen rather than leaving it on the
        // stack.
        assertTrue(shadowOf(shown).clickMenuItem(android.R.id.home));
        Intent intent = shadowOf(shown).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), intent.getComponent().getClassName());
        assertTrue(shown.isFinishing());
    }
}
