/*
 * Robolectric tests that drive AudioCacheService, FileDownloader, AudioCacheLoader and
 * AudioCacheSaver through their intents. A MockWebServer stands in for the network, and the tests
 * check the local broadcasts the services send. setUp registers one recorder for every broadcast
 * action. Each test polls that recorder through await, which keeps idling the main looper and
 * building any services the code asked to start, since Robolectric only records startService
 * calls. start tracks every controller, so a CANCEL reaches the instance already running. tearDown
 * destroys every instance and clears each cache name's registration, so no test sees another's
 * cache maps.
 */
package com.mivorio.dev385961.app781303;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev385961.app781303.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The offline audio services as the manifest declares them, run the way Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Package prefix shared by every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev385961.app781303.";
    /**
     * Every cache file name a test touches; tearDown clears the registration of each one.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Radio230934_cache.dat", "first.dat", "second.dat"};

    private MivorioApplication app;
    private MockWebServer server;
    /**
     * Every broadcast the recorder heard, in arrival order. Tests clear it so that only later
     * broadcasts count.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    /** The latest instance of each service class, and every instance started. */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * One shared counter, so every startCommand gets its own start id.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception
    {
        app = MivorioApplication.getInstance();
        server = new MockWebServer();
        server.start();
        // Built on the progress filter so it carries CATEGORY_DEFAULT. An intent matches a filter
        // only if the filter holds every category the intent has.
        IntentFilter filter = progressFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE", "LOADED", "DELETED", "ERROR", "SAVED"})
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheSaver.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Filter for FileDownloader progress with the DEFAULT category. The recorder uses it, and so
     * does the per-test progress watcher.
     */
    private static IntentFilter progressFilter()
    {
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() throws Exception
    {
        for (ServiceController<?> controller : started)
        {
            // Destroys every instance started, including those replaced in running, so no worker
            // outlives the test.
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (String file : CACHE_FILES)
        {
            // Maps each cache name to null, so the next test finds no map left in memory from this
            // one.
            AudioCacheService.registerCache(file, null);
        }
        server.shutdown();
    }

    private <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent)
    {
        // Creates the service, then delivers the intent once with the next start id. running keeps
        // only the latest controller for each class.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
        running.put(cls, controller);
        started.add(controller);
        return controller;
    }

    private AudioCacheService startCacheService()
    {
        return start(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).get();
    }

    /** Runs the services started meanwhile; a CANCEL goes to the instance already running. */
    private void runStartedServices() throws Exception
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // The class to build comes from the component the started intent names.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A CANCEL must reach the instance whose worker holds the job, because a newly built
            // instance would not know that job.
            if ((intent.getAction() != null) && intent.getAction().endsWith(".action.CANCEL"))
            {
                running.get(cls).withIntent(intent).startCommand(0, startId++);
            }
            else
            {
                // Any other action gets a new instance of its own.
                start(cls, intent);
            }
        }
    }

    private void await(String what, BooleanSupplier condition) throws Exception
    {
        // Ten-second deadline; the loop polls every 10 ms until then.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // The main looper is idled before starting services and again after. The first idle
            // runs posted results and broadcasts that may start services; the second runs what the
            // new services posted.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            // Once the deadline passes, the test fails and names what it was waiting for.
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Intent broadcast(String action)
    {
        // Returns the first matching broadcast, so after received.clear() only later ones count.
        for (Intent intent : received)
        {
            if (intent.getAction().equals(P + action))
            {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String action) throws Exception
    {
        // Polls until a broadcast with this action is recorded, then returns the first such
        // broadcast.
        await(action, () -> broadcast(action) != null);
        return broadcast(action);
    }

    /** Answers with audio once the latch opens, so a download can be caught while it runs. */
    private CountDownLatch holdAnswer(int length)
    {
        // The dispatcher thread blocks on the latch for up to ten seconds. It then answers every
        // request with length zero bytes as audio/mpeg.
        final CountDownLatch latch = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException
            {
                latch.await(10, TimeUnit.SECONDS);
                return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(new byte[length]));
            }
        });
        return latch;
    }

    @Test
    public void downloadIsCachedSavedAndLoadedBackByANewService() throws Exception
    {
        // Bytes 0 to 255 repeated, so a byte-for-byte compare of the file would catch reordering
        // or truncation.
        byte[] audio = new byte[3000];
        for (int i = 0; i < audio.length; i++)
        {
            audio[i] = (byte) i;
        }
        // Only one response is queued; the final request count of 1 shows that the second download
        // never reached the server.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(audio)));
        String url = server.url("/track.mp3").toString();
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
        AudioCacheService service = controller.get();
        // As the radio screen does once bound; there is no saved cache yet.
        service.switchCache("audio_cache.dat", false);
        // Loading a file that does not exist ends in ERROR. The list is cleared so this ERROR is
        // not taken for a download error.
        await("AudioCache.broadcast.ERROR");
        received.clear();

        // What the notification shows when progress comes in, heard after the service hears it.
        final Notification[] shown = new Notification[1];
        BroadcastReceiver progressWatcher = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                shown[0] = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(progressWatcher, progressFilter());
        // With AUTOPLAY set, this PendingIntent for Activity000 is fired once the download is
        // done; the started-activity check below confirms it.
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, Activity000.class), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, startId++);
        // The item is QUEUED as soon as the command returns, before the worker has run.
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(url).status);

        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // Both broadcasts are already recorded by now, and both name the same target path.
        assertEquals(path, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        Intent progress = await("FileDownloader.broadcast.PROGRESS");
        // The first recorded progress already reports all 3000 of 3000 bytes.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressWatcher);
        // The notification the watcher read on the latest progress shows the bytes done, the total
        // and the file name.
        assertEquals(audio.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(audio.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The autoplay PendingIntent was sent, so its activity is the next one started.
        assertEquals(Activity000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The save that follows the download writes the file that the next service loads.
        await("AudioCache.broadcast.SAVED");

        // A new service, as in a new process, loads the saved cache back.
        controller.destroy();
        // Dropping the registered map makes the next service read the file, as a new process
        // would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        received.clear();
        AudioCacheService next = startCacheService();
        next.switchCache("audio_cache.dat", false);
        await("AudioCache.broadcast.LOADED");
        assertTrue(next.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, next.getCacheItem(url).status);
        assertEquals(path, next.getCachePath(url));
        // downloadFile returns true, but with the entry cached it only broadcasts ALREADY_IN_CACHE
        // with the old path.
        assertTrue(next.downloadFile(url));
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void withoutAConnectionNoDownloadStartsAndTheNextOneIsSaved() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, downloads must be refused.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Reached through its binder, as the radio screen reaches it.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) startCacheService().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        service.switchCache("audio_cache.dat", false);
        // No saved file exists for this name, so the switch ends in ERROR.
        await("AudioCache.broadcast.ERROR");
        String url = server.url("/track.mp3").toString();
        // The refusal shows as false, with no downloader started, no entry added and no foreground
        // notification.
        assertFalse(service.downloadFile(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasCacheEntry(url));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Once connected, the next download ends with the cache saved and no notification.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // 100 bytes of audio to answer the retried request.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(new byte[100])));
        assertTrue(service.downloadFile(url));
        await("AudioCache.broadcast.SAVED");
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNoFile() throws Exception
    {
        // 3 MiB held back by the latch, so the download is still waiting on the server when the
        // cancel arrives.
        CountDownLatch answer = holdAnswer(3 * 1024 * 1024);
        String url = server.url("/long.mp3").toString();
        AudioCacheService service = startCacheService();
        service.downloadFile(url);
        // The target path, checked at the end to be gone.
        String path = await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH");

        // The radio screen's cancel, while the server has not answered yet.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFile));
        await("the cancel", () -> service.getCacheItem(url).status == CacheStatus.CANCELLED);
        // The server is released only once the status is CANCELLED, so its answer arrives for a
        // job already cancelled.
        answer.countDown();
        // Lets the downloader's worker finish all it was given.
        Looper worker = ReflectionHelpers.getField(running.get(FileDownloader.class).get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(path).exists());
        // A cancel sends neither ERROR nor DOWNLOADED.
        assertNull(broadcast("AudioCache.broadcast.ERROR"));
        assertNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void unacceptableContentAndHttpErrorsEndInError() throws Exception
    {
        // The two answers are served in order: an HTML page for the first request, then a 404 for
        // the second.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html>no audio</html>"));
        server.enqueue(new MockResponse().setResponseCode(404));
        AudioCacheService service = startCacheService();

        String page = server.url("/page.mp3").toString();
        service.downloadFile(page);
        // A content type that is not audio is refused with this exact message, and no file is left
        // at the cache path.
        assertEquals("Unacceptable content-type.", await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getCachePath(page)).exists());

        received.clear();
        String missing = server.url("/missing.mp3").toString();
        service.downloadFile(missing);
        // An HTTP failure reports a message that begins with the status code.
        assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(missing).status);
        assertFalse(service.isCached(missing));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
        AudioCacheService service = controller.get();
        String url = server.url("/kept.mp3").toString();
        // Plants a cached file by hand, setting the path, the flag and the DOWNLOADED status that
        // a finished download would leave.
        File file = new File(service.currentCache.createPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.currentCache.setPath(url, file.getPath());
        service.setCacheFlag(url, true);
        service.setCacheStatus(url, CacheStatus.DOWNLOADED);

        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, startId++);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The entry stays after deletion, uncached and back in READY.
        assertEquals(CacheStatus.READY, service.getCacheItem(url).status);

        // A folder that is not empty cannot be deleted as a file.
        String other = server.url("/folder.mp3").toString();
        File folder = new File(service.currentCache.createPath(other));
        new File(folder, "inner").mkdirs();
        service.currentCache.setPath(other, folder.getPath());
        service.setCacheFlag(other, true);
        // deleteCache returns true for a cached entry even when the deletion fails. The failure
        // arrives as ERROR, and the entry stays cached.
        assertTrue(service.deleteCache(other));
        assertEquals("Unable to delete " + folder.getPath(), await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(other));
    }

    /** The radio screen's save request for a changed cache, answered by the running service; what it saved. */
    private AudioCacheMap saveIfChanged() throws Exception
    {
        received.clear();
        // The request is routed by hand to the running instance, because runStartedServices would
        // build a new service for it.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        running.get(AudioCacheService.class).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, startId++);
        await("AudioCache.broadcast.SAVED");
        AudioCacheMap saved = new AudioCacheMap();
        // A fresh map reads the file back, as another process would, to show what was written.
        saved.load(app, "audio_cache.dat", new CancelSignal());
        return saved;
    }

    @Test
    public void leftoverCacheIsMergedIntoTheCurrentOneThenDeleted() throws Exception
    {
        String old = server.url("/old.mp3").toString();
        String fresh = server.url("/fresh.mp3").toString();
        // In the leftover file, old is cached with a progress of 40, while fresh only has ERROR
        // status.
        AudioCacheMap leftover = new AudioCacheMap();
        leftover.setPath(old, "/music/old.mp3");
        leftover.setFlag(old, true);
        leftover.setStatus(old, CacheStatus.DOWNLOADED);
        leftover.setStatus(fresh, CacheStatus.ERROR);
        leftover.setProgress(old, 40);
        leftover.save(app, "Radio230934_cache.dat", new CancelSignal());

        AudioCacheService service = startCacheService();
        service.switchCache("audio_cache.dat", false);
        await("AudioCache.broadcast.ERROR");
        // fresh is QUEUED in the current map, and that status must survive the leftover's ERROR.
        service.setCacheStatus(fresh, CacheStatus.QUEUED);
        // The radio screen's merge request.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Radio230934_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        await("AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(old));
        assertEquals("/music/old.mp3", service.getCachePath(old));
        // Merging keeps the current map's status for entries the map already has.
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(fresh).status);
        // The merged entries land in the current map itself, and the leftover's name no longer has
        // a registered map.
        assertSame(service.currentCache, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Radio230934_cache.dat"));
        await("the leftover's deletion", () -> !app.getFileStreamPath("Radio230934_cache.dat").exists());
        // Deleting the leftover also records a notfound flag for its name in the service's
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio230934_cache.dat", false));

        // Saved under the current file, the merged entries are there to load.
        AudioCacheMap saved = saveIfChanged();
        assertTrue(saved.isCached(old));
        assertEquals(CacheStatus.QUEUED, saved.getStatus(fresh));

        // A reset progress counts as a change, so it is saved too.
        Thread.sleep(5);
        service.setCacheProgress(old, 0);
        assertEquals(0, saveIfChanged().getItem(old).progress);
    }

    @Test
    public void loadCacheOfAnotherFileMakesItCurrentAndCanLoadItAgain() throws Exception
    {
        String url = server.url("/track.mp3").toString();
        AudioCacheMap saved = new AudioCacheMap();
        saved.setFlag(url, true);
        saved.save(app, "first.dat", new CancelSignal());
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
        // LOAD_CACHE with a FILENAME loads that file and makes it currentFile.
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "first.dat")).startCommand(0, startId++);
        assertEquals("first.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("first.dat", controller.get().currentFile);
        assertTrue(controller.get().isCached(url));

        received.clear();
        // Without a FILENAME, LOAD_CACHE loads the current file again.
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")).startCommand(0, startId++);
        assertEquals("first.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    /** A save cancelled while it runs ends CANCELLED, also when the service is destroyed meanwhile, and no ERROR follows. */
    @Test
    public void aSaveCancelledWhileItRunsEndsCancelled() throws Exception
    {
        // Runs twice: first a cancel with the service alive, then a cancel followed by destroy
        // before the save resumes.
        for (boolean destroyed : new boolean[] {false, true})
        {
            final CountDownLatch saving = new CountDownLatch(1);
            final CountDownLatch goOn = new CountDownLatch(1);
            // A map whose save signals saving as it begins and then blocks until goOn opens, so
            // the cancel lands in the middle of the save.
            AudioCacheService.registerCache("first.dat", new AudioCacheMap()
            {
                @Override
                public synchronized void save(Context context, String filename, CancelableTask task) throws IOException
                {
                    saving.countDown();
                    try
                    {
                        goOn.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        throw new IOException(e);
                    }
                    super.save(context, filename, task);
                }
            });
            received.clear();
            ServiceController<AudioCacheSaver> saver = start(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "first.dat"));
            // Waits until the save is under way before cancelling.
            assertTrue(saving.await(10, TimeUnit.SECONDS));
            saver.withIntent(new Intent(P + "AudioCacheSaver.action.CANCEL")).startCommand(0, startId++);
            // The worker looper is read before a possible destroy.
            Looper worker = ReflectionHelpers.getField(saver.get(), "mServiceLooper");
            if (destroyed)
            {
                saver.destroy();
            }
            // Lets the save go on. It must still end CANCELLED.
            goOn.countDown();
            await("AudioCacheSaver.broadcast.CANCELLED");
            if (!destroyed)
            {
                // The queued copy of the CANCEL.
                shadowOf(worker).idle();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(broadcast("AudioCacheSaver.broadcast.ERROR"));
        }
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsMarkedInItsFile() throws Exception
    {
        CountDownLatch answer = holdAnswer(1000);
        String url = server.url("/track.mp3").toString();
        AudioCacheService service = startCacheService();
        // first.dat becomes current. It has no saved file, so the switch ends in ERROR.
        service.switchCache("first.dat", false);
        await("AudioCache.broadcast.ERROR");
        service.downloadFile(url);
        await("AudioCache.broadcast.DOWNLOADING");
        received.clear();
        // Switching while the server still holds its answer means first.dat is no longer current
        // when the download ends.
        service.switchCache("second.dat", false);
        await("AudioCache.broadcast.ERROR");
        answer.countDown();

        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        AudioCacheMap first = new AudioCacheMap();
        // Reading first.dat back shows the finished download recorded there with its path, while
        // the current map has no entry for it.
        first.load(app, "first.dat", new CancelSignal());
        assertTrue(first.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, first.getStatus(url));
        assertEquals(path, first.getPath(url));
        assertFalse(service.hasCacheEntry(url));
    }
}
