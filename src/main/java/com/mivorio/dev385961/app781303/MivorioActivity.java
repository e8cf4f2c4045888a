/*
 * The base activity. onCreate applies the theme from SessionHelper, plus a detail style for detail
 * screens, before super.onCreate. It then lets the subclass set its layout and configures the
 * action bar. onPostCreate reports that there are no toolbar colours and posts the delayed ad load
 * so that it runs after creation ends. Subclasses change the behaviour by overriding the protected
 * hooks (isParentReachable, isToolbarEnabled, isDetailActivity, getParentClassNamesArray and
 * others); the Up item goes through onOptionsItemSelected, which starts the parent screen and
 * finishes this one.
 */
package com.mivorio.dev385961.app781303;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the theme and the content view, sets up the toolbar (the
 * AppCompat action bar) and its Up arrow, which returns to the screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity shows Up to its parent: it does under the app's "material"
     * theme when its parent array names a class other than its own.
     */
    public static class NavigationHelper
    {
        public boolean isParentReachable(Activity activity, String themeName)
        {
            // The instanceof check guards the cast below, and any theme other than "material"
            // returns false at once.
            if (!"material".equals(themeName) || !(activity instanceof MivorioActivity)) return false;
            // Decides from the parent array alone, not from the activity's own isParentReachable
            // override.
            return findParentClassName((MivorioActivity) activity) != null;
        }
    }

    /**
     * Returns the first name that is non-null, non-empty and different from the activity's own
     * class name. An array {own class, "x.Home"} gives "x.Home". The result is null when no entry
     * qualifies or when the array is null.
     */
    static String findParentClassName(MivorioActivity activity)
    {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) return null;
        for (String name : names) {
            if (name != null && !name.isEmpty() && !name.equals(activity.getClass().getName())) return name;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView, so that the window and
        // views are created with it.
        setTheme(SessionHelper.getThemeId(this));
        // With force set to true, applyStyle lays the detail style over the theme and its
        // attributes replace any already defined.
        if (isDetailActivity()) getTheme().applyStyle(getDetailOverridesResId(), true);
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only where the subclass reports a reachable parent; the base class
                // reports none.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // No screen has a header image to take a swatch from.
        onToolbarSwatchReady(-1, -1);
        // Posting runs the ad load after the current lifecycle pass instead of inside
        // onPostCreate. The isFinishing check skips it for a screen that was closed in the
        // meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    /** Sets the layout of the screen. */
    protected abstract void setContentView();

    public void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems)
    {
        // Ignores inflater and showDefaultItems and leaves menu creation to the platform.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles Up only when the subclass allows it. Other items, and Up without a parent, go to
        // the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // ComponentName(this, name) resolves the parent class name inside this app's package.
            Intent intent = new Intent().setComponent(new ComponentName(this, findParentClassName(this)));
            // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance forward and
            // removes the screens above it, instead of stacking a new parent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Closes this screen as well, so Back does not return to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the toolbar colours are known; -1 means no colour. */
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb)
    {
    }

    /** Called after the screen is up, for the ads that load later (see AdBanner). */
    public void onDelayedAdLoad()
    {
    }

    /** The style a detail screen lays over its theme. */
    protected int getDetailOverridesResId()
    {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected String getActivityTitleForAnalytics()
    {
        // getTitle can be null, and String.valueOf then gives the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        // The class name without its package.
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        // Defaults to false, which keeps Up hidden and makes onOptionsItemSelected ignore the home
        // item.
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public String[] getParentClassNamesArray()
    {
        // An empty array makes findParentClassName return null, so the base class has no Up
        // parent.
        return new String[0];
    }
}
