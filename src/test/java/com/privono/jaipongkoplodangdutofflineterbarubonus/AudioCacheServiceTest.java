/*
 * Exercises AudioCacheService end to end under Robolectric. Each test binds a service through its
 * ServiceBinder and drives it with start intents or AudioCacheController calls. It then runs the
 * services that get started through AppHost.run, so their local broadcasts reach the receiver
 * registered in setUp. A local HttpServer on a random port serves SONG, and every broadcast
 * received is kept in order, so assertions read the latest one of a given name. tearDown destroys
 * every service built, unregisters the receiver and stops the server.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra the services use; E builds extra keys such as E +
     * "FROM_URI".
     */
    private static final String P = "com.privono.jaipongkoplodangdutofflineterbarubonus.";
    private static final String E = P + "extra.";
    /**
     * 20000 bytes, filled in setUp and served in two halves of 10000 so a slow.mp3 request can
     * pause between them.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast the receiver got, in delivery order; last() keeps the latest match.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * The Accept header of each request the server saw; its size counts the requests that reached
     * the network.
     */
    private final List<String> accepts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Set on the test thread and run on the server's handler thread, hence volatile; only slow.mp3
     * requests run it.
     */
    private volatile Runnable midway;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCacheMap("list.dat", null);
        AudioCacheService.registerCacheMap("other.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks started by the code under test run at once on the calling thread, so their
        // work is done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Arrays.fill(SONG, (byte) 7);
        // *.html is served as text/html, missing.mp3 is 404, slow.mp3 runs midway after half.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean found = !path.endsWith("missing.mp3");
            // A length of -1 tells HttpServer to send no body, and the fixed length of 20000 is
            // what FileDownloader reports as TOTAL_BYTES.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(SONG, 0, SONG.length / 2);
                    // Flushed so the client can read the first half before midway runs, which puts
                    // the cancel in place while the download is mid-body.
                    out.flush();
                    if (path.endsWith("slow.mp3"))
                        midway.run();
                    out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
                }
            }
        });
        server.start();
        // Port 0 let the server pick a free port, read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only FileDownloader's PROGRESS is registered, so DOWNLOADED, CANCELLED and ERROR seen
        // here are AudioCache broadcasts.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED STATUS_CHANGE".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + name);
        // FileDownloader puts CATEGORY_DEFAULT on every broadcast, and a filter must list each
        // category an intent carries to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Destroys every service built here so none outlives the test.
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService service() {
        // Each controller is remembered so tearDown can destroy it and a test can destroy one
        // early through services.get(0).
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /** Binds the way the player does: onBind -> ServiceBinder -> AudioCacheController. */
    private static AudioCacheController bind(AudioCacheService service) {
        // The casts succeed only if onBind returns a ServiceBinder whose service is an
        // AudioCacheController.
        return (AudioCacheController) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
    }

    private static void idle() {
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach received only
        // when the looper is idled.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs every service started so far, and those they start, delivering the local broadcasts. */
    private void drain() throws Exception {
        // Idled first so starts posted to the main thread are queued before the loop pops them;
        // AppHost.run idles again after each service.
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            AppHost.run(intent);
    }

    private String download(AudioCacheController cache, String url) throws Exception {
        cache.downloadFile(url);
        drain();
        // Returns the path the service assigned, which holds a file only if the download
        // succeeded.
        return cache.getCachePath(url);
    }

    /**
     * Matches the action's last segment, so "PROGRESS" matches
     * "...FileDownloader.broadcast.PROGRESS"; null when nothing matched.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received)
            if (intent.getAction().endsWith("." + name))
                found = intent;
        return found;
    }

    @Test
    public void downloadFetchesTheFileWithNotificationAndAutoplay() throws Exception {
        AudioCacheService service = service();
        String url = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(E + "FROM_URI", url)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play), 0, 1);
        // The service goes foreground inside onStartCommand itself, before any downloader runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        drain();

        AudioCacheController cache = bind(service);
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(E + "STATUS"));
        // The status broadcasts must come in exactly this order, with no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals("audio/*", accepts.get(0));
        assertEquals(SONG.length, last("PROGRESS").getLongExtra(E + "TOTAL_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
        assertEquals(cache.getCachePath(url), last("DOWNLOADED").getStringExtra(E + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent fired once the download finished, sending its "play"
        // broadcast.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URL returns true, broadcasts ALREADY_IN_CACHE and starts
        // no downloader.
        assertTrue(cache.downloadFile(url));
        idle();
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(E + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedOrRunningDownload() throws Exception {
        AudioCacheController cache = bind(service());
        for (String url : new String[]{base + "queued.mp3", base + "slow.mp3"}) {
            cache.downloadFile(url);
            // The start intents are taken off the queue by hand, so the test decides when the
            // cancel reaches the downloader.
            Intent download = shadowOf(app).getNextStartedService();
            cache.cancelDownload(url);
            Intent cancel = shadowOf(app).getNextStartedService();
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            // Delivers the cancel straight to this downloader's onStartCommand, as the system does
            // while onHandleIntent is busy; the two TIMESTAMPs decide the outcome in isCancelled.
            midway = () -> downloader.get().onStartCommand(cancel, 0, 2);
            // queued.mp3 gets its cancel before handleIntent, like a request still waiting in the
            // queue. slow.mp3 gets it from the server thread after the first 10000 bytes.
            if (url.endsWith("queued.mp3"))
                midway.run();
            downloader.handleIntent();
            idle();
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
            assertFalse(new File(cache.getCachePath(url)).exists());
        }
        // only the running download reached the server
        assertEquals(1, accepts.size());
    }

    @Test
    public void deleteRemovesTheFileOrResetsTheFlagsWhenItIsGone() throws Exception {
        AudioCacheService service = service();
        AudioCacheController cache = bind(service);
        String url = base + "song.mp3";
        String path = download(cache, url);
        // A DELETE start removes the file, reports its path and resets the entry to READY, no
        // longer downloaded.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(E + "FROM_URI", url), 0, 2);
        idle();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(cache.isDownloaded(url));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);

        // The flag is set with no file behind it. The delete still returns true and clears the
        // flag, but sends no DELETED.
        cache.setEntryFlag(url, true);
        received.clear();
        assertTrue(cache.deleteCache(url));
        idle();
        assertFalse(cache.isDownloaded(url));
        assertNull(last("DELETED"));

        // a delete that finishes after the service is gone still reports
        path = download(cache, url);
        cache.deleteCache(url);
        // Destroyed before idling, so the DELETED broadcast has to come from work that outlived
        // the service.
        services.get(0).destroy();
        idle();
        assertEquals(path, last("DELETED").getStringExtra(E + "TO_PATH"));
    }

    @Test
    public void saveWritesTheIndexThatANewServiceLoadsBack() throws Exception {
        AudioCacheService service = service();
        AudioCacheController cache = bind(service);
        cache.selectCacheFile("list.dat");
        drain();
        String url = base + "song.mp3";
        String path = download(cache, url);
        // the finished download saved the changed map
        assertEquals("list.dat", last("SAVED").getStringExtra(E + "FILENAME"));
        // With ONLY_IF_CHANGED and no change since the save just done, no saver is started.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // A status change marks the map changed, so the same intent now starts a saver.
        cache.updateEntryStatus(url, CacheItem.Status.READY);
        service.onStartCommand(save, 0, 3);
        assertNotNull(shadowOf(app).peekNextStartedService());
        drain();

        // The test then expects a LOADED broadcast for list.dat and the entry back with its path,
        // so the index has to come from the file saved above.
        AudioCacheService.registerCacheMap("list.dat", null);
        AudioCacheController loaded = bind(service());
        loaded.selectCacheFile("list.dat");
        drain();
        assertEquals("list.dat", last("LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(loaded.isDownloaded(url));
        assertEquals(path, loaded.getCachePath(url));
    }

    @Test
    public void entriesGatheredBeforeTheFirstFileIsSelectedAreKept() throws Exception {
        AudioCacheController cache = bind(service());
        cache.setEntryFlag("http://x/early.mp3", true);
        cache.selectCacheFile("list.dat");
        drain();
        assertTrue(cache.isDownloaded("http://x/early.mp3"));
    }

    @Test
    public void loadCacheFileMergesAnotherFileOnlyOnce() throws Exception {
        AudioCacheService first = service();
        AudioCacheController other = bind(first);
        other.selectCacheFile("other.dat");
        drain();
        // old.mp3 goes into other.dat through the SAVE_CACHE that follows.
        other.setEntryFlag("http://x/old.mp3", true);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        drain();
        AudioCacheService.registerCacheMap("other.dat", null);

        AudioCacheController cache = bind(service());
        cache.selectCacheFile("list.dat");
        drain();
        cache.setEntryFlag("http://x/new.mp3", true);
        // Merging keeps the entries of both maps and removes other.dat afterwards, so the second
        // loadCacheFile finds nothing and starts no loader.
        cache.loadCacheFile("other.dat");
        drain();
        assertTrue(cache.isDownloaded("http://x/old.mp3"));
        assertTrue(cache.isDownloaded("http://x/new.mp3"));
        assertFalse(app.getFileStreamPath("other.dat").exists());
        cache.loadCacheFile("other.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheController cache = bind(service());
        cache.selectCacheFile("other.dat");
        drain();
        String url = base + "song.mp3";
        // The downloader is started while other.dat is selected but runs only after list.dat has
        // been selected.
        cache.downloadFile(url);
        Intent download = shadowOf(app).getNextStartedService();
        cache.selectCacheFile("list.dat");
        drain();
        AppHost.run(download);
        drain();
        assertEquals(url, last("DOWNLOADED").getStringExtra(E + "FROM_URI"));
        // The finished download is not added to list.dat, the file now selected.
        assertFalse(cache.hasEntry(url));

        AudioCacheService.registerCacheMap("other.dat", null);
        AudioCacheController loaded = bind(service());
        loaded.selectCacheFile("other.dat");
        drain();
        // other.dat, loaded by a new service, holds the entry with the TO_PATH the downloader was
        // given.
        assertTrue(loaded.isDownloaded(url));
        assertEquals(download.getStringExtra(E + "TO_PATH"), loaded.getCachePath(url));
    }

    @Test
    public void queriesAnswerFromTheMapAndAFullMapDeletesItsEldestFile() throws Exception {
        AudioCacheController cache = bind(service());
        String url = base + "song.mp3";
        String path = download(cache, url);
        // The cache path is the cache directory joined with the per-URL file name.
        assertEquals(new File(cache.getCacheDirectory(), cache.getCacheFileName(url)).getPath(), path);
        // Progress and status are set in two calls. The later progress wins, and the STATUS_CHANGE
        // names the URL in FILE.
        cache.updateEntryProgressStatus(url, 40, CacheItem.Status.DOWNLOADING);
        cache.setEntryProgress(url, 50);
        idle();
        assertEquals(50, cache.getCacheItem(url).progress);
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(E + "STATUS"));
        assertEquals(url, last("STATUS_CHANGE").getStringExtra(E + "FILE"));

        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            cache.setEntryFlag("http://x/" + i, false);
        idle();
        assertFalse(cache.hasEntry(url));
        assertTrue(cache.hasEntry("http://x/0"));
        assertFalse(new File(path).exists());
        assertEquals(url, last("DELETED").getStringExtra(E + "FROM_URI"));
    }

    @Test
    public void saverAndLoaderStoppedBeforeTheirWorkReportCancelled() throws Exception {
        AudioCacheService service = service();
        bind(service).selectCacheFile("list.dat");
        drain();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        service.onStartCommand(save, 0, 2);
        // Calling destroy() before handleIntent stands for the service stopping before its queued
        // work runs. The saver must then report CANCELLED and write nothing.
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().destroy().handleIntent();
        idle();
        assertEquals("list.dat", last("CANCELLED").getStringExtra(E + "FILENAME"));
        assertFalse(app.getFileStreamPath("list.dat").exists());

        // A real save follows, so list.dat exists when the loader is cancelled.
        service.onStartCommand(save, 0, 3);
        drain();
        received.clear();
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 4);
        // Same order as for the saver: the loader must report CANCELLED and send no LOADED.
        Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService()).create().destroy().handleIntent();
        idle();
        assertEquals("list.dat", last("CANCELLED").getStringExtra(E + "FILENAME"));
        assertNull(last("LOADED"));
    }

    @Test
    public void unwritableStorageRefusesDownloadAndDelete() {
        AudioCacheService service = service();
        AudioCacheController cache = bind(service);
        cache.setEntryFlag("http://x/a.mp3", true);
        // Storage is removed after the entry exists. Both calls must refuse without starting a
        // service or showing a foreground notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(base + "song.mp3"));
        assertFalse(cache.deleteCache("http://x/a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsSetErrorAndBroadcastIt() throws Exception {
        int closedPort;
        // Binding a free port and then closing it leaves a port with no listener, so a connection
        // to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        AudioCacheController cache = bind(service());
        // Expected message fragments: the status line from the 404 reply, the content type of the
        // HTML page, and the exception class from e.toString().
        String[][] cases = {{base + "missing.mp3", "404"}, {base + "page.html", "text/html"},
                {"http://127.0.0.1:" + closedPort + "/song.mp3", "ConnectException"}};
        for (String[] failure : cases) {
            download(cache, failure[0]);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(failure[0]).status);
            assertTrue(last("ERROR").getStringExtra(E + "ERROR_MESSAGE").contains(failure[1]));
            // No failure leaves a file at the cache path.
            assertFalse(new File(cache.getCachePath(failure[0])).exists());
        }
    }

    @Test
    public void missingCacheFileAndFailedDeleteBroadcastError() throws Exception {
        AudioCacheService service = service();
        AudioCacheController cache = bind(service);
        // A LOAD_CACHE for a file that does not exist ends in an ERROR broadcast.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(E + "FILENAME", "none.dat"), 0, 1);
        drain();
        assertEquals("", last("ERROR").getStringExtra(E + "FILE"));

        // a directory that is not empty cannot be deleted
        String url = base + "song.mp3";
        String path = download(cache, url);
        new File(path).delete();
        new File(path, "child").mkdirs();
        cache.deleteCache(url);
        idle();
        // The failed delete reports the path and leaves the entry marked downloaded.
        assertTrue(last("ERROR").getStringExtra(E + "ERROR_MESSAGE").contains(path));
        assertTrue(cache.isDownloaded(url));
    }
}
