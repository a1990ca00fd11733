/*
 * Tests AudioCacheService only through the intents it receives and the broadcasts Robolectric
 * records. A throwaway Python HTTP server serves one real track and one HTML page. Each test
 * builds a fresh Host, so the screen and the service are new each time, while the server and its
 * port are shared by the whole class. A test sends an intent, calls host.settle to deliver it and
 * run all queued work, then compares the cache state and the recorded broadcasts. Because sent
 * reads the whole broadcast history, tests compare full lists or counts taken before each step.
 */
package com.soldetro.myheartwillgoon;

import static com.soldetro.myheartwillgoon.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache service by its intents, against a local HTTP server; the screen's binding. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The prefix shared by the app's action, broadcast and extra names.
     */
    private static final String P = "com.soldetro.myheartwillgoon.";
    private static Process server;
    private static int port;
    /**
     * The bytes served as tone.wav, kept to compare against the cached copy.
     */
    private static byte[] tone;

    private Host host;
    private ActivityController<Audio246661> screen;
    private AudioCacheService cache;

    @BeforeClass
    public static void startServer() throws Exception {
        Path dir = Files.createTempDirectory("cache-test");
        // The served tone is the app's own asset, so the test downloads a real audio file; this
        // relative path requires the working directory to be the module root.
        tone = Files.readAllBytes(Paths.get("src/main/assets/Audio246661/track_one.wav"));
        Files.write(dir.resolve("tone.wav"), tone);
        Files.write(dir.resolve("page.html"), "<html><body>Not found</body></html>".getBytes());
        // Binding port 0 picks a free port, and the socket is closed again so the server can bind
        // to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // python3 must be on the PATH. Its output is discarded, and it serves only the temp
        // directory, on localhost.
        server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "localhost",
                "--directory", dir.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until the server accepts a connection, giving up after 102 failed tries about 100
        // ms apart, which is roughly ten seconds.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (tries > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        // waitFor makes sure the process has ended before the class finishes.
        server.destroy();
        server.waitFor();
    }

    @Before
    public void startApp() {
        // A new Host is built for each test. service returns the instance the Host created while
        // binding it, so the test and the app share one AudioCacheService.
        host = new Host();
        screen = host.start();
        cache = host.service(AudioCacheService.class);
    }

    private static String url(String name) {
        return "http://localhost:" + port + "/" + name;
    }

    private void send(String action, String extra, String value) {
        // Robolectric only queues started intents; they reach the service on the next settle or
        // deliver.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(P + "extra." + extra, value));
    }

    /** The AudioCache broadcasts of this kind sent so far, with their FROM_URI (or FILE). */
    private List<String> sent(String what) {
        // Broadcasts without FROM_URI are listed by their FILE extra instead.
        List<String> uris = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + what).equals(intent.getAction())) {
                String uri = intent.getStringExtra(P + "extra.FROM_URI");
                uris.add(uri != null ? uri : intent.getStringExtra(P + "extra.FILE"));
            }
        }
        return uris;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheOnceUnlessOverwritten() throws IOException {
        List<CacheItem.ItemStatus> statuses = new ArrayList<>();
        // The listener records each status change in order, and the exact list checked below pins
        // that order down.
        cache.setListener((uri, status) -> statuses.add(status));
        String uri = url("tone.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        host.settle();

        // The cached file's path comes from the service, and the check below requires it to sit
        // directly in the cache directory.
        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
        assertTrue(cache.isCached(uri));
        assertEquals(Arrays.asList(uri), sent("DOWNLOADING"));
        assertEquals(Arrays.asList(uri), sent("DOWNLOADED"));

        // A second request without overwrite must not fetch again: it gives one ALREADY_IN_CACHE
        // broadcast, DOWNLOADED still appears once, and the status becomes READY.
        send("DOWNLOAD", "FROM_URI", uri);
        host.settle();
        assertEquals(Arrays.asList(uri), sent("ALREADY_IN_CACHE"));
        assertEquals(Arrays.asList(uri), sent("DOWNLOADED"));
        assertEquals(READY, cache.getItemStatus(uri));

        // The cached file is cut down to a single byte, so only a real refetch can restore the
        // original bytes.
        Files.write(file.toPath(), new byte[] {0});
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true));
        host.settle();
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        // The overwrite adds the second DOWNLOADED broadcast.
        assertEquals(Arrays.asList(uri, uri), sent("DOWNLOADED"));
    }

    @Test
    public void downloaderRefusesAnHtmlPageAndAMissingFile() {
        // An HTML page and a missing file must both fail, each with exactly one new ERROR and no
        // final or temporary file left behind.
        for (String name : new String[] {"page.html", "missing.wav"}) {
            String uri = url(name);
            // The count is taken before each attempt, because the broadcast history keeps earlier
            // errors.
            int errors = sent("ERROR").size();
            send("DOWNLOAD", "FROM_URI", uri);
            host.settle();
            assertEquals(name, ERROR, cache.getItemStatus(uri));
            assertEquals(name, errors + 1, sent("ERROR").size());
            assertFalse(name, cache.isCached(uri));
            assertFalse(name, new File(cache.getItemPath(uri)).exists());
            assertFalse(name, new File(cache.getItemTempPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndTheSavedIndexComesBack() throws IOException {
        String uri = url("tone.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        host.settle();
        File file = new File(cache.getItemPath(uri));
        // The index is saved while the entry is downloaded, so the saved file holds that state.
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        host.settle();

        send("DELETE", "FROM_URI", uri);
        host.settle();
        assertFalse(file.exists());
        assertEquals(Arrays.asList(uri), sent("DELETED"));
        assertFalse(cache.isCached(uri));

        // Replacing the in-memory store with an empty map shows that the entry after LOAD_CACHE
        // comes from the file. It comes back with the saved path and the status DOWNLOADED, even
        // though the file itself was deleted.
        cache.cacheStore = new AudioCacheMap();
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        host.settle();
        assertEquals("test_cache.dat", cache.lastLoadedFile);
        assertTrue(cache.isCached(uri));
        assertEquals(file.getPath(), cache.getItemPath(uri));
        assertEquals(DOWNLOADED, cache.getItemStatus(uri));

        // openFileOutput writes into the app's private files directory, from which LOAD_CACHE
        // reads the file by name; the content written is not a valid index.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write("not an audio cache".getBytes());
        }
        int errors = sent("ERROR").size();
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        host.settle();
        assertEquals(errors + 1, sent("ERROR").size());
        // A failed load leaves lastLoadedFile and the loaded entries untouched.
        assertEquals("test_cache.dat", cache.lastLoadedFile);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = url("tone.wav");
        // The downloader's worker waits until both intents reached onStartCommand.
        Looper worker = ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper");
        shadowOf(worker).pause();
        send("DOWNLOAD", "FROM_URI", uri);
        // Only the DOWNLOAD request is handed to the cache service here. settle then hands on
        // every other queued intent, including the CANCEL, while the worker is still paused.
        host.deliver(shadowOf(host.app).getNextStartedService());
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra(P + "extra.FROM_URI", uri));
        host.settle();
        // Unpausing runs the worker's queued messages; since the cancel has already arrived, the
        // download ends CANCELLED with no files left.
        shadowOf(worker).unPause();

        assertEquals(CANCELLED, cache.getItemStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(new File(cache.getItemTempPath(uri)).exists());
    }

    @Test
    public void screenBindsTheCacheAndSyncClearsEntriesWhoseFileIsGone() throws IOException {
        // Binding happens while the activity starts, so after Host.start the flag is already true
        // and the screen has loaded its default index file.
        assertTrue((Boolean) ReflectionHelpers.getField(screen.get(), "cacheBound"));
        assertEquals("Audio246661_cache.dat", cache.lastLoadedFile);

        String gone = "http://localhost:8765/stream";
        // One entry is marked downloaded although its file was never written, and the other points
        // to a temp file that exists. Both are set through the service directly, with no intents.
        cache.setItemPath(gone, new File(cache.getCacheDirPath(), "gone.wav").getPath());
        cache.setItemDownloaded(gone, true);
        File kept = File.createTempFile("kept", ".wav");
        cache.setItemPath("track_one.wav", kept.getPath());
        cache.setItemDownloaded("track_one.wav", true);

        // A full stop and restart of the activity makes the screen sync the cache again, and
        // settle lets that work finish before the asserts.
        screen.pause().stop().restart().start().resume();
        host.settle();
        assertFalse(cache.getItem(gone).downloaded);
        assertTrue(cache.isCached("track_one.wav"));
        kept.delete();
    }
}
