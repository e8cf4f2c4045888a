/*
 * Shows a swipeable pager of bundled photo assets, each page with a title and caption, and lets
 * the user toggle captions, share a photo or set it as wallpaper. The pager adapter builds one
 * viewer fragment per entry of the photo file array and keeps weak references to the fragments it
 * has instantiated, so caption changes can be pushed to pages that are still alive. Sharing copies
 * the asset into app-private storage and exposes it through a file provider URI. Wallpaper first
 * goes through the storage write permission check. It then either exports the asset to public
 * pictures storage and offers an attach-data chooser, or streams the asset straight into
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast only while a direct wallpaper set is pending, and caption visibility survives
 * recreation through the "CaptionState" bundle key.
 */
package com.mivorio.dev385961.app781303;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery148711_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
   /**
    * Off-screen pages may be destroyed with their state saved. fragmentRefs maps each position
    * weakly to its latest fragment, so the activity can reach live pages without keeping them
    * alive.
    */
   public final class PhotoPagerAdapter
      extends FragmentStatePagerAdapter
   {
      public PhotoPagerAdapter(FragmentManager fragmentmanager)
      {
          super(fragmentmanager);
      }

      public final void destroyItem(ViewGroup viewgroup, int i, Object obj)
      {
          // The reference is cleared but its map entry is kept, so get() then yields null and the
          // caption loop in onOptionsItemSelected skips that position.
          super.destroyItem(viewgroup, i, obj);
          WeakReference<Fragment> fragmentRef = fragmentRefs.get(i);
          if(fragmentRef != null)
              fragmentRef.clear();
      }

      public final int getCount()
      {
          // The page count comes from the file array alone; getItem indexes the title and caption
          // arrays by the same position, so they must be at least as long.
          return getResources().getStringArray(R.array.Gallery148711_photo_files).length;
      }

      public final Fragment getItem(int i)
      {
          Resources resources = getResources();
          Fragment fragment = null;
          if(resources != null)
          {
              String files[] = resources.getStringArray(R.array.Gallery148711_photo_files);
              String titles[] = resources.getStringArray(R.array.Gallery148711_photo_titles);
              String captions[] = resources.getStringArray(R.array.Gallery148711_photo_captions);
              // The asset path is the fixed folder plus the file entry, e.g. "a.jpg" gives
              // "Gallery148711/gallery_2/a.jpg"; the current caption flag and the loaded settings
              // are handed to each new fragment.
              if(files != null)
              {
                  if(titles != null)
                  {
                      if(captions != null)
                          fragment = PhotoViewerFragment.newInstance("Gallery148711/gallery_2/" + files[i], titles[i], captions[i], captionsVisible, viewerSettings);
                  }
              }
          }
          // Null when resources or any of the three arrays is unavailable.
          return fragment;
      }

      public final Object instantiateItem(ViewGroup viewgroup, int i)
      {
          // The base adapter may return a fragment it already holds for this position instead of
          // calling getItem.
          Object fragment = super.instantiateItem(viewgroup, i);
          if(fragment != null)
          {
              // Clearing the older reference before storing the new one leaves the map holding
              // only the most recent instance for each position.
              WeakReference<Fragment> oldRef = fragmentRefs.get(i);
              if(oldRef != null)
                  oldRef.clear();
              fragmentRefs.put(i, new WeakReference<Fragment>((Fragment)fragment));
          }
          return fragment;
      }

      Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
   }

   /**
    * The pending flag limits the toast to changes started by the direct WallpaperManager paths
    * here. Resetting it means a later change made elsewhere shows no toast.
    */
   final class WallpaperChangedReceiver extends BroadcastReceiver
   {

       public final void onReceive(Context context, Intent intent)
       {
           if(wallpaperPending)
           {
               Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
               wallpaperPending = false;
           }
       }

   }


   public Gallery148711_Content()
   {
       // Defaults are no selection, position restore on, and sharing and captions on; wallpaper is
       // allowed unless IntentUtils reports it unsupported. viewerSettings stays null until
       // onCreate loads it.
       selectedPosition = -1;
       restorePositionEnabled = true;
       wallpaperAllowed = ! IntentUtils.isWallpaperUnsupported();
       shareAllowed = true;
       captionsDefault = true;
       wallpaperReceiver = new WallpaperChangedReceiver();
       wallpaperPending = false;
       captionsVisible = captionsDefault;
       viewerSettings = null;
   }

   private Uri exportPhoto(int i, boolean forWallpaper)
   {
       String assetPath = getPhotoAssetPath(i);
       File file = null;
       if(assetPath != "")
       {
           Uri uri = Uri.parse(assetPath);
           if(uri != null)
           {
               String name = uri.getLastPathSegment();
               // The extension runs from the last dot, e.g. "beach.png" gives ".png".
               String extension = name.substring(name.lastIndexOf("."));
               if(forWallpaper)
               {
                   if(name != null && !"".equals(name))
                   {
                       extension = name.substring(name.lastIndexOf("."));
                       // A wallpaper export of "beach.png" uses base name "wallpaper" with ".png",
                       // so the first such file is wallpaper.png.
                       name = "wallpaper";
                   } else
                   {
                       name = "wallpaper";
                       extension = ".jpg";
                   }
               } else
               if(name == null || "".equals(name))
               {
                   name = "image";
                   extension = ".jpg";
               }
               File directory;
               // Before FROYO there is no getExternalStoragePublicDirectory, so the same folder is
               // built by hand from the storage root and "Pictures".
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                   directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Sapna Video Songs");
               else
                   directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Sapna Video Songs");
               // The folder chain is created on the first export.
               if(!directory.exists())
                   directory.mkdirs();
               String target = directory.getAbsolutePath();
               if(target != null)
                   target = uniqueFileUrl(target, name, extension);
               Uri fileUri;
               if(target != null)
               {
                   fileUri = Uri.parse(target);
                   if(fileUri != null)
                       file = new File(fileUri.getPath());
               } else
               {
                   fileUri = null;
               }
               if(file != null)
                   try
                   {
                       copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                       // The media scanner broadcast runs only after the copy returns, so the
                       // complete file gets indexed and becomes visible to MediaStore queries.
                       sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                   }
                   catch(IOException ioexception)
                   {
                       // On a copy failure the error is logged, and the URI built above is still
                       // returned.
                       ioexception.printStackTrace();
                   }
               return fileUri;
           }
       }
       return null;
   }

   /**
    * Looks up the MediaStore image row whose _data equals the file's absolute path and returns
    * EXTERNAL_CONTENT_URI with that row's id appended. The cursor is closed on both the found and
    * the not-found path.
    */
   private static Uri findOrInsertMediaUri(Context context, File file)
   {
       Uri uri = null;
       String path = file.getAbsolutePath();
       Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
           "_id"
       }, "_data=? ", new String[] {
           path
       }, null);
       if(cursor != null && cursor.moveToFirst())
       {
           int i = cursor.getInt(cursor.getColumnIndex("_id"));
           cursor.close();
           return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(i));
       }
       if(cursor != null)
           cursor.close();
       // If no row matches and the file exists, a row holding only _data is inserted and its URI
       // returned. A missing file yields null.
       if(file.exists())
       {
           ContentValues values = new ContentValues();
           values.put("_data", path);
           return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
       }
       return uri;
   }

   private static String uniqueFileUrl(String directory, String name, String extension)
   {
       String fileName = name + extension;
       int i = 0;
       for(File file = new File(directory, fileName); file.exists(); file = new File(directory, fileName))
           fileName = name + ++i + extension;

       return "file://" + directory + File.separator + fileName;
   }

   private void ensureStoragePermission()
   {
       // Request code 2 is the one onRequestPermissionsResult matches.
       permissionRequestCode = 2;
       // If permission is already granted, the wallpaper is applied at once to the current page.
       // Otherwise the rationale dialog or a direct request is shown, and the wallpaper is applied
       // later from the permission result callback.
       if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
       {
           if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
               showPermissionRationale(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                   public final void onClick(DialogInterface dialog, int which)
                   {
                       // Any other button just dismisses without asking.
                       if(which == DialogInterface.BUTTON_POSITIVE)
                           ActivityCompat.requestPermissions(Gallery148711_Content.this, new String[] {
                               "android.permission.WRITE_EXTERNAL_STORAGE"
                           }, permissionRequestCode);
                   }

               }
);
           else
               ActivityCompat.requestPermissions(this, new String[] {
                   "android.permission.WRITE_EXTERNAL_STORAGE"
               }, permissionRequestCode);
           return;
       } else
       {
           applyWallpaper(viewPager.getCurrentItem());
           return;
       }
   }

   private void updateFragmentState(int i, boolean visible, boolean animate)
   {
       PhotoViewerFragment photoviewerfragment;
       // Out-of-range positions are ignored, so scroll callbacks can pass i + 1 on the last page.
       if(i >= 0 && i < pagerAdapter.getCount())
       {
           // instantiateItem is used as a lookup; it may create the fragment and it also refreshes
           // fragmentRefs for that position.
           photoviewerfragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, i);
           if(photoviewerfragment != null)
               photoviewerfragment.setCaptionVisible(visible, animate);
       }
   }

   private static void copyAssetToFile(AssetFileDescriptor assetfiledescriptor, File file)
       throws IOException
   {
       InputStream inputstream = null;
       OutputStream outputstream = null;
       try
       {
           // Streams the asset in 8 KB chunks until read returns -1. Each write uses the count
           // read, so the final short chunk is not padded.
           byte buffer[] = new byte[8192];
           inputstream = new BufferedInputStream(assetfiledescriptor.createInputStream());
           outputstream = new BufferedOutputStream(new FileOutputStream(file));
           int i;
           while((i = inputstream.read(buffer)) != -1)
               outputstream.write(buffer, 0, i);
       }
       catch(IOException ioexception)
       {
           // The error is logged and rethrown, so exportPhoto sees the failure.
           ioexception.printStackTrace();
           throw ioexception;
       }
       finally
       {
           // A failure while closing replaces any earlier exception
           try
           {
               if(inputstream != null)
                   inputstream.close();
               if(outputstream != null)
                   outputstream.close();
           }
           catch(IOException ioexception1)
           {
               ioexception1.printStackTrace();
               throw ioexception1;
           }
       }
   }

   private void showPermissionRationale(String message, DialogInterface.OnClickListener listener)
   {
       (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
   }

   /**
    * Returns a SEND intent for photo i, or null if sharing is off, the position has no asset or
    * any step fails.
    */
   private Intent buildShareIntent(int i)
   {
       if(shareAllowed)
       {
           Intent intent = new Intent("android.intent.action.SEND");
           intent.setType("image/*");
           String assetPath = getPhotoAssetPath(i);
           if(assetPath != "")
           {
               String extension = assetPath.substring(assetPath.lastIndexOf("."));
               // The file name is the current millisecond count plus the asset's extension, so
               // repeated shares create distinct files in the app's internal files directory.
               String fileName = System.currentTimeMillis() + extension;
               File file = new File(getFilesDir(), fileName);
               try
               {
                   InputStream inputstream = getAssets().open(assetPath);
                   byte buffer[] = new byte[1024];
                   FileOutputStream fileoutputstream = new FileOutputStream(file);
                   do
                   {
                       // Copies in 1 KB reads and stops at the first read of zero or fewer bytes.
                       int count = inputstream.read(buffer, 0, 1024);
                       if(count <= 0)
                           break;
                       fileoutputstream.write(buffer, 0, count);
                   } while(true);
                   fileoutputstream.close();
                   inputstream.close();
                   // The provider authority is the package name plus ".provider".
                   Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                   // The read grant lets the receiving app open the provider URI.
                   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   intent.putExtra("android.intent.extra.STREAM", uri);
                   return intent;
               }
               catch(Exception exception)
               {
                   // Any exception during the copy or URI lookup gives null, so callers start
                   // nothing.
                   return null;
               }
           }
       }
       return null;
   }

   private Intent createShareChooser(int i)
   {
       Intent intent1;
       if(shareAllowed)
       {
           Intent intent = buildShareIntent(i);
           if(intent == null)
               intent1 = null;
           else
               intent1 = Intent.createChooser(intent, getString(R.string.share_using));
       } else
       {
           intent1 = null;
       }
       return intent1;
   }

   /**
    * Returns "" for negative or out-of-range positions and for empty entries; callers compare
    * against "" to mean no photo.
    */
   private String getPhotoAssetPath(int i)
   {
       String path = "";
       String files[] = getResources().getStringArray(R.array.Gallery148711_photo_files);
       if(i >= 0)
       {
           if(i < files.length)
           {
               if(files[i] != "")
                   path = "Gallery148711/gallery_2/" + files[i];
           }
       }
       return path;
   }

   private void applyWallpaper(int i)
   {
       if(wallpaperAllowed)
       {
           // On GINGERBREAD and later, or when WallpaperFallback.prefersChooser() returns true,
           // the chooser path is used. Otherwise the asset is streamed straight into
           // WallpaperManager.
           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallback.prefersChooser())
               setAsWallpaperIntent(i);
           else
           {
               String assetPath = getPhotoAssetPath(i);
               if(assetPath != "")
               {
                   try
                   {
                       // The flag is set before setStream, so the WALLPAPER_CHANGED broadcast that
                       // follows finds it true and shows the success toast.
                       wallpaperPending = true;
                       InputStream inputstream = getResources().getAssets().open(assetPath);
                       WallpaperManager.getInstance(this).setStream(inputstream);
                       inputstream.close();
                       getActivityTitleForAnalytics();
                   }
                   catch(IOException ioexception)
                   {
                       // A failed set clears the flag, so no success toast appears, and shows the
                       // failure toast instead.
                       wallpaperPending = false;
                       Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                   }
                   return;
               }
           }
       }
   }

   private void setAsWallpaperIntent(int i)
   {
       if(!wallpaperAllowed)
           return;
       String assetPath = getPhotoAssetPath(i);
       if(assetPath == "")
           return;
       // wallpaperAllowed is known true here, so the export uses the "wallpaper" base name.
       Uri uri = exportPhoto(i, wallpaperAllowed);
       // The exported file's URI is replaced by its MediaStore content URI, and a null lookup ends
       // the action.
       uri = findOrInsertMediaUri(this, new File(uri.getPath()));
       if(uri == null)
           return;
       Intent intent = new Intent("android.intent.action.ATTACH_DATA");
       intent.setDataAndType(uri, "image/*");
       intent.putExtra("mimeType", "image/*");
       // Read and write grants go along with the content URI to whichever app takes the
       // attach-data intent.
       intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
       intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       getActivityTitleForAnalytics();
       try
       {
           // The chooser offers apps that accept ATTACH_DATA for an image. If none can be started,
           // the fallback below runs.
           startActivity(intent);
       }
       catch(ActivityNotFoundException activitynotfoundexception)
       {
           // WallpaperFallback.launch is preferred when available; otherwise the asset is set
           // directly, as in applyWallpaper.
           if(WallpaperFallback.isAvailable())
           {
               WallpaperFallback.launch(this);
               return;
           }
           // No activity can take the image, so set the wallpaper directly
           try
           {
               if(assetPath != "")
               {
                   try
                   {
                       wallpaperPending = true;
                       InputStream inputstream = getResources().getAssets().open(assetPath);
                       WallpaperManager.getInstance(this).setStream(inputstream);
                       inputstream.close();
                       getActivityTitleForAnalytics();
                   }
                   catch(IOException ioexception)
                   {
                       wallpaperPending = false;
                       Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                   }
               }
           }
           catch(NullPointerException nullpointerexception) { }
       }
   }

   protected String getActivityTitleForAnalytics()
   {
       return getString(R.string.Gallery148711_activity_title);
   }

   protected String getActivityTypeForAnalytics()
   {
       return "Photo";
   }

   /**
    * Maps the two unpinned detail styles to their pinned counterparts; any other style passes
    * through unchanged.
    */
   protected int getDetailOverridesResId()
   {
       int i = super.getDetailOverridesResId();
       if(i == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
           return R.style.DetailOverrides_PinnedWithBackgroundImage;
       if(i == R.style.DetailOverrides_UnpinnedNoImage)
           return R.style.DetailOverrides_PinnedNoImage;
       return i;
   }

   protected boolean getHandleCustomWindowColor()
   {
       return false;
   }

   public String[] getParentClassNamesArray()
   {
       return getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity()
   {
       return true;
   }

   protected boolean isParentReachable()
   {
       // navigationHelper is static, so one helper is shared by every instance of this activity.
       return navigationHelper.isParentReachable(this, "material");
   }

   protected boolean isToolbarEnabled()
   {
       return true;
   }

   public void onBackPressed()
   {
       super.onBackPressed();
   }

   public boolean onContextItemSelected(MenuItem menuitem)
   {
       // Every action targets the page currently shown in the pager.
       int i = viewPager.getCurrentItem();
       if(i != -1)
       {
           // Group ids match those added in onCreateContextMenu: 1 for wallpaper through the
           // permission check, and 3 for share. Group 2 is consumed with no action, and any other
           // group goes to super.
           switch(menuitem.getGroupId())
           {
           case 1:
               if(wallpaperAllowed)
                   ensureStoragePermission();
               break;

           case 2:
               break;

           case 3:
               if(shareAllowed)
               {
                   Intent intent = createShareChooser(i);
                   if(intent != null)
                       startActivity(intent);
               }
               break;

           default:
               return super.onContextItemSelected(menuitem);
           }
           return true;
       }
       return super.onContextItemSelected(menuitem);
   }

   public void onCreate(Bundle bundle)
   {
       super.onCreate(bundle);
       setToolbarTitle(R.string.Gallery148711_activity_title);
       // A saved bundle supplies the caption flag, defaulting to true; a fresh start uses
       // captionsDefault.
       if(bundle != null)
           captionsVisible = bundle.getBoolean("CaptionState", true);
       else
           captionsVisible = captionsDefault;
       // Settings are loaded before the adapter is built, because getItem passes them to every
       // fragment.
       viewerSettings = SettingsLoader.load(this);
       IntentFilter intentfilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
       // Registered before any wallpaper action can run, and unregistered in onDestroy with the
       // same receiver instance.
       registerReceiver(wallpaperReceiver, intentfilter);
       pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
       viewPager = (PhotoViewPager)findViewById(R.id.pager);
       // The 16 dp gap is converted to pixels, e.g. a density of 2.0 gives 32 px.
       viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, getResources().getDisplayMetrics()));
       viewPager.setAdapter(pagerAdapter);
       viewPager.setOnPageChangeListener(this);
       // The pager opens at the "index_position" extra without animation. A missing extra or -1
       // leaves it on the first page.
       if(restorePositionEnabled)
       {
           Bundle extras = getIntent().getExtras();
           int i;
           if(extras != null)
               i = extras.getInt("index_position", -1);
           else
               i = -1;
           if(i != -1)
               viewPager.setCurrentItem(i, false);
       }
       LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
       AdBanner.show(this, linearlayout, AdConfig.AdPosition.UP);
   }

   public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
   {
       super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
       contextmenu.setHeaderTitle(R.string.photo_context_menu_title);
       // Group ids 1 and 3 here must match the switch in onContextItemSelected.
       if(wallpaperAllowed)
           contextmenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
       if(shareAllowed)
           contextmenu.add(3, 0, 0, R.string.photo_context_menu_share);
   }

   public boolean onCreateOptionsMenu(Menu menu)
   {
       getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
       if(menu != null)
       {
           // The captions item is removed when captions are off by default, and the wallpaper item
           // when wallpaper is not allowed.
           if(!captionsDefault)
               menu.removeItem(R.id.captions);
           if(!wallpaperAllowed)
               menu.removeItem(R.id.set_as_wallpaper);
       }
       if(shareAllowed)
       {
           // The share item reuses R.id.share, so onOptionsItemSelected handles it; it is always
           // shown as an action with the share icon.
           android.view.MenuItem menuitem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
           if(menuitem != null)
           {
               menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               if(menuitem != null)
               {
                   menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                   menuitem.setIcon(R.drawable.ic_share_black_24dp);
               }
           }
       }
       return super.onCreateOptionsMenu(menu);
   }

   public void onDelayedAdLoad()
   {
       super.onDelayedAdLoad();
       LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
       // The banner goes into the same layout slot used in onCreate.
       AdBanner.show(this, linearlayout, AdConfig.AdPosition.UP);
   }

   public void onDestroy()
   {
       super.onDestroy();
       // Pairs with registerReceiver in onCreate; the receiver is the final field created in the
       // constructor.
       unregisterReceiver(wallpaperReceiver);
   }

   public boolean onOptionsItemSelected(MenuItem menuitem)
   {
       switch(menuitem.getItemId())
       {
       default:
           return super.onOptionsItemSelected(menuitem);

       // Share and wallpaper return straight away; only the captions toggle falls through to the
       // update below.
       case R.id.share:
           Intent intent = createShareChooser(viewPager.getCurrentItem());
           if(intent != null)
               startActivity(intent);
           return true;

       case R.id.set_as_wallpaper:
           ensureStoragePermission();
           return true;

       case R.id.captions:
           captionsVisible = !captionsVisible;
           break;
       }
       int i = viewPager.getCurrentItem();
       // The current page animates to the new caption state, and other live pages switch
       // instantly.
       updateFragmentState(i, captionsVisible, true);
       // Positions whose fragment was destroyed or collected are skipped; a recreated page gets
       // the current flag from getItem.
       for(int j = 0; j < pagerAdapter.getCount(); j++)
       {
           WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(j);
           PhotoViewerFragment fragment = null;
           if(fragmentRef != null)
               fragment = (PhotoViewerFragment)fragmentRef.get();
           if(j != i && fragment != null)
               fragment.setCaptionVisible(captionsVisible, false);
       }

       return true;
   }

   public void onPause()
   {
       super.onPause();
   }

   public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
   {
       switch(requestCode)
       {
       default:
           super.onRequestPermissionsResult(requestCode, permissions, grantResults);
           return;

       // Code 2 is the wallpaper storage request from ensureStoragePermission. The wallpaper is
       // applied to the current page only when the first result is a grant.
       case 2:
           // An empty result means the request was cancelled.
           if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               applyWallpaper(viewPager.getCurrentItem());
           break;
       }
   }

   protected void onRestoreInstanceState(Bundle bundle)
   {
       // Caption state is restored from the same key onSaveInstanceState writes.
       if(bundle != null)
           captionsVisible = bundle.getBoolean("CaptionState", true);
       super.onRestoreInstanceState(bundle);
   }

   public void onResume()
   {
       super.onResume();
   }

   public void onSaveInstanceState(Bundle bundle)
   {
       super.onSaveInstanceState(bundle);
       if(bundle != null)
           bundle.putBoolean("CaptionState", captionsVisible);
   }

   public void onStart()
   {
       super.onStart();
   }

   public void onStop()
   {
       super.onStop();
   }

   // Page scroll state changes need no handling
   public final void onPageScrollStateChanged(int i)
   {
   }

   // Page scrolled: refresh captions on the visible pages
   public final void onPageScrolled(int i, float f, int j)
   {
      // While swiping, page i and the next page are both partly on screen. For the last page, i +
      // 1 is dropped by the range check in updateFragmentState.
      updateFragmentState(i, captionsVisible, false);
      updateFragmentState(i + 1, captionsVisible, false);
   }

   // Page selected
   public final void onPageSelected(int i)
   {
      viewPager.pendingState = null;
      // The newly selected page is set to the current caption state without animation.
      updateFragmentState(i, captionsVisible, false);
   }

   protected void setContentView()
   {
       setContentView(R.layout.photo_main);
   }

   int selectedPosition;
   private boolean restorePositionEnabled;
   private boolean wallpaperAllowed;
   private boolean shareAllowed;
   private boolean captionsDefault;
   /**
    * Created once in the constructor, so registerReceiver and unregisterReceiver always see the
    * same object.
    */
   private final BroadcastReceiver wallpaperReceiver;
   /**
    * True only between starting a direct WallpaperManager set and its broadcast or failure.
    */
   private boolean wallpaperPending;
   PhotoViewPager viewPager;
   PhotoPagerAdapter pagerAdapter;
   /**
    * Shared by every page; the options toggle flips it, and fragments get it on creation or
    * through setCaptionVisible.
    */
   private boolean captionsVisible;
   private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
   private SettingsLoader viewerSettings;
   /**
    * Set to 2 before every storage request, and matched in onRequestPermissionsResult.
    */
   private int permissionRequestCode;
}
