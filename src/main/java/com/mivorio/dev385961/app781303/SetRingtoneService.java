/*
 * Handles one request per intent on the IntentService worker thread: onHandleIntent reads the
 * track, folder and type, then copy opens the track's bytes, registers a new media store row in
 * the folder for that type and streams the bytes into it. The uri it returns becomes the system
 * default for that type. The outcome travels back only as a local broadcast carrying the type, so
 * screens must listen through LocalBroadcastManager.
 */
package com.mivorio.dev385961.app781303;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE: RingtoneManager's
 * TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4): copies it into the shared Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound of
 * that type. Broadcasts RINGTONE_SET, or ERROR when the track cannot be copied or set.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev385961.app781303.SetRingtoneService.";
    /** The AudioItem to set. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's folder, where an asset track is opened as folder + "/" + uri. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent ends the call with no broadcast at all.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type extra falls back to the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and becomes RINGTONE_SET only after both the copy and the
        // default setting succeed, so a null uri or any exception broadcasts ERROR.
        Intent result = new Intent(ERROR);
        try {
            Uri uri = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(RINGTONE_SET);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type goes back with both outcomes, so a receiver can tell which sound the result is
        // for.
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track to the media store in the shared folder of the type's sounds and copies it
     * there (through the media store from Android 10 on); returns its media store uri, or null.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException
    {
        // An asset is opened from the playlist folder, a remote track from its URL, and anything
        // else as a local file path.
        InputStream in = item.isAsset()
                ? getAssets().open(item.getAssetPath(folder))
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        // try-with-resources closes the source on every exit, including the null return after a
        // failed insert.
        try (InputStream source = in) {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the track's own name: for example a uri ending in "bell.mp3" gives
            // the name "bell.mp3", extension "mp3" and MIME type "audio/mpeg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            // From Android 10 the media store places the file from DISPLAY_NAME and RELATIVE_PATH,
            // and the bytes go through its output stream. Before that the file is written straight
            // into the public directory, and DATA records its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // A directory that is missing and cannot be created ends the copy with an
                // exception, and so in the ERROR broadcast.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return null;
            // file is set only below Android 10, so it picks between writing the file directly and
            // writing through the new media store uri.
            try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1.
                for (int n; (n = source.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return uri;
        }
    }
}
