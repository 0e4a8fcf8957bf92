/*
 * Exercises the audio cache service against a local HTTP server that answers every path with the
 * same small body. That body is typed text/html for .html paths and audio/mpeg otherwise, and
 * answers to /slow paths are held until a latch opens. Each test drives the service through
 * onStartCommand intents or its direct methods. It then waits on the host for the broadcast or
 * condition that marks a job's end before asserting on the cache, its files and the saved cache
 * files. Every service a test starts is kept so tearDown can destroy it, and the latch is released
 * there so no handler stays blocked.
 */
package com.brilaRia.donbigg;

import static com.brilaRia.donbigg.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService's jobs, with the helper services that it starts run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The body of every response, so a downloaded file can be compared byte for byte with it.
     */
    private static final byte[] SONG = "not really audio, but served as audio/mpeg".getBytes();

    /**
     * The broadcasts the tests wait for; host.await with one of these actions hands back the
     * matching intent so its extras can be checked.
     */
    private final Host host = new Host(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR,
            BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED);
    /**
     * Holds back answers to paths starting with /slow, which lets a test catch a download while it
     * is still running or not yet finished.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Decided before the wait, so a /slow path ending in .html is both held and answered
            // as a page.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            try {
                if (exchange.getRequestURI().getPath().startsWith("/slow")) slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        service = start();
    }

    private AudioCacheService start() {
        // Every controller is kept so that tearDown destroys each service, including a second one
        // that a test starts.
        started.add(Robolectric.buildService(AudioCacheService.class).create());
        return started.get(started.size() - 1).get();
    }

    @After
    public void tearDown() {
        // the local broadcast manager outlives a test: the services leave it
        for (ServiceController<AudioCacheService> controller : started) controller.destroy();
        // Opens the latch for any handler still waiting on a /slow path before the server stops.
        slow.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void downloaded(String uri) throws Exception {
        service.download(uri);
        host.await(BROADCAST_DOWNLOADED);
    }

    @Test
    public void downloadsIntoTheCacheForABoundClient() throws Exception {
        String uri = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Sent as a start command carrying the autoplay extras, so the autoplay path runs when the
        // download ends.
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra("com.brilaRia.donbigg.extra.AUTOPLAY", true)
                .putExtra("com.brilaRia.donbigg.extra.AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(uri, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The autoplay PendingIntent is expected to be the first broadcast sent once the download
        // finishes.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(bound.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(uri).status);
        String path = bound.getPath(uri);
        // The cached copy sits under the cache directory and keeps the extension of the URL's
        // path.
        assertTrue(path.startsWith(bound.getCachePath()) && path.endsWith(".mp3"));
        assertEquals(new String(SONG), new String(Files.readAllBytes(new File(path).toPath())));

        // A second download of a cached URL is not fetched again: it answers with the existing
        // path, and the foreground operation has ended.
        service.download(uri);
        assertEquals(path, host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorNotACachedFile() throws Exception {
        String uri = url("/song.html");
        service.download(uri);
        // The error broadcast's file extra carries the refused content type, and no file is left
        // at the path the item would have had.
        assertTrue(host.await(BROADCAST_ERROR).getStringExtra(EXTRA_FILE).contains("text/html"));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelsRunningAndQueuedDownloads() throws Exception {
        String running = url("/slow.mp3"), queued = url("/slow2.mp3");
        service.download(running);
        service.download(queued);
        // The first download must be running, not just queued, so that the two cancels cover both
        // cases.
        host.await(() -> service.getItem(running).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        host.await(() -> { // the cancels reach the downloader, then the server answers
            slow.countDown();
            return true;
        });
        // Both items end CANCELLED even though the server answers once released, and neither
        // counts as cached.
        host.await(() -> service.getItem(running).status == CacheItem.Status.CANCELLED
                && service.getItem(queued).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(running) || service.isCached(queued));
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        String uri = url("/song.mp3");
        downloaded(uri);
        String path = service.getPath(uri);
        // Start ID 2 follows the earlier command; the delete broadcast names the path that was
        // removed.
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 2);
        assertEquals(path, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesTheCacheAndLoadsItBack() throws Exception {
        String uri = url("/song.mp3");
        downloaded(uri);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache"), 0, 2);
        host.await(BROADCAST_SAVED);

        // Registered before a second service is started, which then selects that file.
        AudioCacheService.registerCache("saved.cache", null);
        AudioCacheService other = start();
        // The second service loads the saved map and finds the same URL cached at the same path as
        // the first.
        other.selectFile("saved.cache");
        assertEquals("saved.cache", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(other.isCached(uri));
        assertEquals(service.getPath(uri), other.getPath(uri));

        // Loading a file that was never saved ends with an error broadcast.
        other.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing.cache"), 0, 1);
        host.await(BROADCAST_ERROR);
    }

    @Test
    public void switchesCacheFilesAndMergesOneIn() throws Exception {
        String uri = url("/song.mp3");
        downloaded(uri);
        // Selecting a file that does not exist yet reports an error but keeps the entries cached
        // so far.
        service.selectFile("a.cache");
        host.await(BROADCAST_ERROR); // no such file yet
        assertTrue(service.isCached(uri)); // the first selection keeps what is cached
        // Switching again first saves the current map to a.cache, then fails to load b.cache and
        // leaves the cache empty.
        service.selectFile("b.cache");
        assertEquals("a.cache", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        host.await(BROADCAST_ERROR);
        assertFalse(service.isCached(uri));

        File saved = host.app.getFileStreamPath("a.cache");
        assertTrue(saved.exists());
        // Merging brings the saved entries back; the merged file is removed afterwards, possibly
        // after the loaded broadcast, hence the wait.
        service.mergeAndDelete("a.cache");
        host.await(BROADCAST_LOADED);
        assertTrue(service.isCached(uri));
        host.await(() -> !saved.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = url("/song.mp3");
        service.selectFile("c.cache");
        host.await(BROADCAST_ERROR);
        service.download(uri);
        // Held by the latch, so it has not finished when the selected file changes.
        service.download(url("/slow.html"));
        // The file changes while the first download runs: its result is recorded in c.cache, not
        // in the newly selected d.cache.
        service.selectFile("d.cache");
        assertEquals(uri, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(service.isCached(uri));

        // A separate map loaded from c.cache shows where the finished download was recorded and
        // that its file exists.
        AudioCacheMap recorded = new AudioCacheMap(getCacheSize(), null);
        recorded.load(host.app, "c.cache");
        assertTrue(recorded.isCached(uri));
        assertTrue(new File(recorded.getPath(uri)).exists());

        slow.countDown(); // a download that fails there ends its foreground operation too
        host.await(() -> shadowOf(service).isForegroundStopped());
    }
}
