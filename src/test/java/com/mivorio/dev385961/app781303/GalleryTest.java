/*
 * Tests the photo gallery screen under Robolectric. Each test starts Gallery148711_Content with an
 * index_position extra and reaches a page's views through the fragments that the pager adapter
 * recorded. It then uses options or context-menu items and checks titles, captions, share intents
 * and the wallpaper flow. WallpaperShadow stands in for WallpaperManager and keeps its state in
 * static fields, which resetWallpaper clears before every test. After pager moves, dialog clicks
 * and broadcasts, the tests idle the main looper so that posted work runs before they assert.
 */
package com.mivorio.dev385961.app781303;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode decodes bitmaps for real, so tests can compare pixels. The Config
 * annotation installs WallpaperShadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryTest.WallpaperShadow.class)
public class GalleryTest
{
    /**
     * Robolectric's own WallpaperManager shadow names a class the SDK 35 sandbox lacks, so
     * WallpaperManager cannot load with it: this one keeps the wallpaper that is set.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow
    {
        /**
         * Holds the bitmap decoded by the last setStream call. It stays null until something sets
         * a wallpaper, so a test can assert that a path never reached the WallpaperManager.
         */
        static Bitmap wallpaper;
        /**
         * Answers isWallpaperSupported. resetWallpaper sets it to true, and
         * offersNoWallpaperWhereTheDeviceHasNone sets it to false before it starts the activity.
         */
        static boolean supported;

        @Implementation
        protected boolean isWallpaperSupported()
        {
            return supported;
        }

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which)
        {
            // The stream is decoded rather than kept as bytes, so tests compare pixels of the
            // photo that was set.
            wallpaper = BitmapFactory.decodeStream(data);
            return 1;
        }
    }

    /**
     * PHOTO_1 is shown on page 0 and PHOTO_2 on page 1, as the share and wallpaper tests confirm
     * byte for byte.
     */
    private static final String PHOTO_1 = "Gallery148711/gallery_2/photo_1.jpg";
    private static final String PHOTO_2 = "Gallery148711/gallery_2/photo_2.jpg";

    @Before
    public void resetWallpaper()
    {
        // Static fields outlive a single test, so without this reset an earlier test's wallpaper
        // or support flag would leak into the next one.
        WallpaperShadow.wallpaper = null;
        WallpaperShadow.supported = true;
    }

    private static ActivityController<Gallery148711_Content> start(int index)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery148711_Content.class);
        // setup takes the activity through create, start, resume and visible. The controller is
        // returned so that a test can call recreate on it.
        return Robolectric.buildActivity(Gallery148711_Content.class, intent.putExtra("index_position", index)).setup();
    }

    private static View page(Gallery148711_Content gallery, int position)
    {
        // Returns null-safe results only for positions the pager has already built. The tests ask
        // only for the current page or the page next to it.
        return ((PhotoViewerFragment) gallery.pagerAdapter.fragmentRefs.get(position).get()).getView();
    }

    private static TextView text(View page, int id)
    {
        return (TextView) page.findViewById(id);
    }

    private static byte[] read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1, then closes the stream. Whole contents
        // can then be compared with assertArrayEquals.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void opensFromHomeAtTheGivenPhotoWithTitleAndCaptionAndSwipes() throws Exception
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        // Child 3 is the Gallery entry, as HomeTest confirms. The gallery is then built from the
        // intent the home screen really started, so its extras are what the screen sets.
        list.getChildAt(3).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        Gallery148711_Content gallery = Robolectric.buildActivity(Gallery148711_Content.class, intent).setup().get();

        // The home screen passes index_position 0, so the pager opens on the first photo.
        assertEquals(0, gallery.viewPager.getCurrentItem());
        View page = page(gallery, 0);
        assertEquals("Red", text(page, R.id.photo_title).getText().toString());
        assertEquals("A red photo", text(page, R.id.photo_caption).getText().toString());
        assertTrue(page.findViewById(R.id.photo_caption_panel).isShown());

        // Glide loads the asset in the background; GlideConfiguration makes it decode to ARGB_8888.
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        Drawable drawable = null;
        // Polls for up to 10 seconds. The real sleep gives Glide's background thread time to
        // decode, and idleFor runs whatever it posted to the main looper. The loop stops as soon
        // as the ImageView has a drawable.
        for (long end = System.currentTimeMillis() + 10000; drawable == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawable = photo.getDrawable();
        }
        Bitmap bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        // Compares the centre of the loaded bitmap with the asset's top-left pixel. This passes at
        // any scaling only while the asset is one colour at both points.
        assertEquals(pixelOf(gallery, PHOTO_1), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        // Passing false skips the smooth scroll, so the page change is immediate. Idling then lets
        // the new page bind its texts.
        gallery.viewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Green", text(page(gallery, 1), R.id.photo_title).getText().toString());

        // Starts a second activity directly with index 2. This checks that the extra alone selects
        // the starting page and its caption.
        gallery = start(2).get();
        assertEquals(2, gallery.viewPager.getCurrentItem());
        assertEquals("A blue photo", text(page(gallery, 2), R.id.photo_caption).getText().toString());
    }

    @Test
    public void captionsToggleFromTheMenuAndStayAcrossRecreation()
    {
        ActivityController<Gallery148711_Content> controller = start(2);
        Gallery148711_Content gallery = controller.get();
        // Hiding captions affects every built page. The current page animates out, which is why it
        // has an animation, while its neighbour becomes GONE with no animation.
        clickMenu(gallery, R.id.captions);
        View current = captions(gallery, 2);
        View other = captions(gallery, 1);
        assertEquals(View.GONE, current.getVisibility());
        assertNotNull(current.getAnimation());
        assertEquals(View.GONE, other.getVisibility());
        assertNull(other.getAnimation());

        // The restored pages show the captions as they were, the one before the current too.
        gallery = controller.recreate().get();
        assertEquals(2, gallery.viewPager.getCurrentItem());
        assertEquals(View.GONE, captions(gallery, 2).getVisibility());
        assertEquals(View.GONE, captions(gallery, 1).getVisibility());
        // A second toggle shows the captions again on both pages, so the menu item flips the
        // setting rather than only hiding.
        clickMenu(gallery, R.id.captions);
        assertEquals(View.VISIBLE, captions(gallery, 2).getVisibility());
        assertEquals(View.VISIBLE, captions(gallery, 1).getVisibility());
    }

    @Test
    public void sharesTheCurrentPhotoFromTheMenuAndTheContextMenu() throws Exception
    {
        Gallery148711_Content gallery = start(0).get();
        clickMenu(gallery, R.id.share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivorio.dev385961.app781303.provider", stream.getAuthority());
        // Reading the shared URI through the content resolver must give exactly the asset's bytes.
        assertArrayEquals(read(gallery.getAssets().open(PHOTO_1)), read(gallery.getContentResolver().openInputStream(stream)));

        // The photo's context menu shares too.
        gallery.viewPager.setCurrentItem(1, false);
        ShadowAlertDialog menu = longPressPhoto(gallery, 1);
        // Item 1 of the context menu is Share, as longPressPhoto asserts.
        menu.clickOnItem(1);
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(read(gallery.getAssets().open(PHOTO_2)), read(gallery.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void wallpaperFromTheContextMenuExplainsThePermissionAndAsksOnlyOnOk()
    {
        Gallery148711_Content gallery = start(0).get();
        // With the rationale flag set, choosing the wallpaper shows the explanation dialog instead
        // of requesting the storage permission straight away.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        longPressPhoto(gallery, 0).clickOnItem(0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling dismisses the dialog and must leave no permission request behind.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rationale.isShowing());
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        // The second attempt presses OK. The request then goes out with code 2, the same code the
        // menu path uses.
        longPressPhoto(gallery, 0).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void setsTheWallpaperOnlyWithTheStoragePermissionThroughTheChooserElseDirectly() throws Exception
    {
        // Robolectric's media store refuses the file path that a real one takes from an app
        // targeting API 28; without it the inserted rows are recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        Gallery148711_Content gallery = start(0).get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without the permission, the menu item only requests it with code 2. Clearing started
        // activities afterwards means later checks see only what onRequestPermissionsResult
        // starts.
        clickMenu(gallery, R.id.set_as_wallpaper);
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(storage, request.requestedPermissions);
        shadowOf(gallery).clearNextStartedActivities();

        // The folder name is used as it stands, under the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sapna Video Songs");
        // A denial starts nothing and writes no file.
        gallery.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(new File(dir, "wallpaper.jpg").exists());

        // On grant, the current photo is copied byte for byte to wallpaper.jpg. A media-scanner
        // broadcast for that path follows, together with a MediaStore row whose _data is the path.
        // A chooser for ACTION_ATTACH_DATA is then opened.
        gallery.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        File exported = new File(dir, "wallpaper.jpg");
        assertArrayEquals(read(gallery.getAssets().open(PHOTO_1)), read(new FileInputStream(exported)));
        Intent scan = shadowOf(gallery.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(exported.getAbsolutePath(), scan.getData().getPath());
        ShadowContentResolver.InsertStatement row = shadowOf(gallery.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(exported.getAbsolutePath(), row.getContentValues().getAsString("_data"));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attach URI is the row's collection URI followed by /<id>. Stripping the trailing
        // numeric segment leaves EXTERNAL_CONTENT_URI, which is what was inserted into.
        assertEquals(row.getUri(), Uri.parse(attach.getData().toString().replaceFirst("/\\d+$", "")));
        assertEquals("image/*", attach.getType());
        // While an activity takes the attach intent, the WallpaperManager is never called.
        assertNull(WallpaperShadow.wallpaper);

        // With no activity to take the photo, the system's wallpaper picker opens where there is one.
        shadowOf(gallery.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric refuse intents that no activity resolves. The
        // picker is registered for SET_WALLPAPER with the default category so that this intent
        // alone resolves.
        ComponentName picker = new ComponentName("com.example.wallpapers", "Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(gallery.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(gallery.getPackageManager()).addIntentFilterForActivity(picker, filter);
        // With no handler for ATTACH_DATA but a picker present, the gallery opens the picker, and
        // again no wallpaper is set directly.
        gallery.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(WallpaperShadow.wallpaper);
        // Removing the picker leaves neither handler for the next step.
        shadowOf(gallery.getPackageManager()).removeActivity(picker);

        // Without the picker either, the photo goes straight to the WallpaperManager; with the
        // permission held, the menu item sets it at once.
        shadowOf(gallery.getApplication()).grantPermissions(storage);
        // Page 1 is current, so the exported file and the wallpaper come from PHOTO_2.
        gallery.viewPager.setCurrentItem(1, false);
        clickMenu(gallery, R.id.set_as_wallpaper);
        assertTrue(new File(dir, "wallpaper2.jpg").exists());
        assertEquals(pixelOf(gallery, PHOTO_2), WallpaperShadow.wallpaper.getPixel(0, 0));
        // The success toast is checked only after the WALLPAPER_CHANGED broadcast is sent and the
        // main looper has idled.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offersNoWallpaperWhereTheDeviceHasNone()
    {
        // This must be set before the activity starts, because the menus are built against it.
        WallpaperShadow.supported = false;
        Gallery148711_Content gallery = start(0).get();
        assertNull(shadowOf(gallery).getOptionsMenu().findItem(R.id.set_as_wallpaper));
        // The context menu then holds Share alone.
        assertTrue(page(gallery, 0).findViewById(R.id.photo).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("Share", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
    }

    /** Opens the photo's context menu and checks its title and items. */
    private static ShadowAlertDialog longPressPhoto(Gallery148711_Content gallery, int position)
    {
        // Returns the shadow so that callers can click by index: 0 is Set as wallpaper and 1 is
        // Share. The context menu is a framework AlertDialog, unlike the support-library rationale
        // dialog.
        assertTrue(page(gallery, position).findViewById(R.id.photo).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Photo", shadowOf(menu).getTitle().toString());
        MenuItem[] items = {(MenuItem) menu.getListView().getAdapter().getItem(0), (MenuItem) menu.getListView().getAdapter().getItem(1)};
        assertEquals("Set as wallpaper", items[0].getTitle().toString());
        assertEquals("Share", items[1].getTitle().toString());
        return shadowOf(menu);
    }

    private static int pixelOf(Gallery148711_Content gallery, String asset) throws Exception
    {
        // Decodes the whole asset and returns its top-left pixel.
        return BitmapFactory.decodeStream(gallery.getAssets().open(asset)).getPixel(0, 0);
    }

    private static View captions(Gallery148711_Content gallery, int position)
    {
        return page(gallery, position).findViewById(R.id.photo_caption_panel);
    }

    private static void clickMenu(Gallery148711_Content gallery, int id)
    {
        MenuItem item = shadowOf(gallery).getOptionsMenu().findItem(id);
        // Calls onOptionsItemSelected directly and requires it to report the item as handled.
        // findItem gives null if the menu lacks the id.
        assertTrue(gallery.onOptionsItemSelected(item));
    }
}
