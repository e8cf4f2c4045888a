/*
 * Tests the home screen Activity000 and the pieces it relies on. These are the four-entry list and
 * the gallery intent a tap starts, the scrim layout that paints only its inset strips, the column
 * grid's span count as the list's width changes, and the content provider that serves assets by
 * path.
 */
package com.mivorio.dev385961.app781303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest
{
    /**
     * Content URI prefix of the asset provider. The rest of the path names an asset.
     */
    private static final String ASSETS = "content://com.mivorio.dev385961.app781303.assets/";

    private Activity000 startHome()
    {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    @Test
    public void homeListsTheScreensAndOpensTheTappedOne()
    {
        Activity000 home = startHome();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Radio", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Gallery", ((TextView) list.getChildAt(3)).getText().toString());

        list.getChildAt(3).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev385961.app781303.Gallery148711_Content", started.getComponent().getClassName());
        // The Gallery entry opens the gallery at its first photo.
        assertEquals(0, started.getIntExtra("index_position", -1));
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly()
    {
        Activity000 home = startHome();
        ScrimInsetsFrameLayout root = (ScrimInsetsFrameLayout)
                ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The insets are 10 pixels at the top and 20 at the bottom. So y = 5 lies in the top strip
        // and height − 5 in the bottom strip, while the middle row is left transparent (0).
        root.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int scrim = home.getResources().getColor(R.color.scrim);
        assertEquals(scrim, bitmap.getPixel(root.getWidth() - 1, 5));
        assertEquals(scrim, bitmap.getPixel(root.getWidth() - 1, root.getHeight() - 5));
        assertEquals(0, bitmap.getPixel(root.getWidth() - 1, root.getHeight() / 2));
    }

    @Test
    public void columnCountFollowsTheWidth()
    {
        Activity000 home = startHome();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) list.getLayoutManager();
        int screen = ScreenUtils.getScreenWidth(home);
        // At the screen's width, the list fits 2 columns.
        assertEquals(screen, list.getWidth());
        assertEquals(2, manager.getSpanCount());
        // Twice the screen's width fits twice the columns of the screen's ideal width.
        list.layout(0, 0, 2 * screen, list.getHeight());
        assertEquals(4, manager.computeSpanCount(2));
        // Each new attach fits the columns from the given count again, not from the last fitted one.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Reattaching twice guards against the second attach starting from the 4 fitted before.
        for (int attach = 0; attach < 2; attach++) {
            parent.removeView(list);
            parent.addView(list);
            assertEquals(4, manager.getSpanCount());
        }
    }

    @Test
    public void assetProviderServesAnAssetAndRefusesAMissingOne() throws Exception
    {
        // Registers the provider under its authority so that the resolver can find it.
        Robolectric.setupContentProvider(FileAssetProvider.class, "com.mivorio.dev385961.app781303.assets");
        MivorioApplication app = MivorioApplication.getInstance();
        AssetFileDescriptor served = app.getContentResolver().openAssetFileDescriptor(
                Uri.parse(ASSETS + "Gallery148711/gallery_2/photo_1.jpg"), "r");
        AssetFileDescriptor asset = app.getAssets().openFd("Gallery148711/gallery_2/photo_1.jpg");
        // The served descriptor must cover the same number of bytes as opening the asset directly.
        assertEquals(asset.getLength(), served.getLength());
        try {
            app.getContentResolver().openAssetFileDescriptor(Uri.parse(ASSETS + "missing.jpg"), "r");
            fail();
        } catch (FileNotFoundException e) {
            // A missing asset raises FileNotFoundException, whose message is "Unable to open "
            // followed by the full URI.
            assertEquals("Unable to open " + ASSETS + "missing.jpg", e.getMessage());
        }
    }
}
