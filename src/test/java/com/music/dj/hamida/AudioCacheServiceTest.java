/*
 * A receiver registered before each test collects every action the service broadcasts into the
 * received list, and await pumps the main looper until the wanted one arrives. Each test gets a
 * freshly started service and checks it through its AudioCache methods and those broadcasts.
 * Downloads go to a local HTTP server on a free port, so FileDownloader really fetches. Saves and
 * loads use the app's private files.
 */
package com.music.dj.hamida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

// The jobs of AudioCacheService, started as the app starts them; the test does the host's part of
// running the services that the service starts.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's action names; EXTRA is the prefix of every extra key.
     */
    private static final String ACTION = "com.music.dj.hamida.AudioCache.action.";
    private static final String EXTRA = "com.music.dj.hamida.extra.";
    /**
     * These two URIs are never fetched; they only name cache entries.
     */
    private static final String SONG = "http://localhost/song.mp3";
    private static final String OTHER = "http://localhost/other.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    // the service's broadcasts, as a client receives them
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * The Accept header of the last request the local server answered.
     */
    private String accept;

    @Before
    public void listen() {
        // Every action the tests wait on, in the default category that the service's broadcasts
        // carry.
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("com.music.dj.hamida.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Started after the receiver is registered, so broadcasts sent during start are collected
        // too.
        startService();
    }

    // Start the service as the app does
    private void startService() {
        // The start uses startId 1; send uses 2 for every later command.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Send the running service an intent
    private void send(Intent intent) {
        // withIntent swaps the controller's intent and delivers it to the same instance through
        // onStartCommand.
        controller.withIntent(intent).startCommand(0, 2);
    }

    // Run the service that was started next, as Android would
    private <T extends Service> ServiceController<T> runStarted(Class<T> serviceClass) {
        // getNextStartedService removes the intent from Robolectric's record, so each call takes
        // the next start in order and returns null when none is left.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // A new instance is built each time, so a later command for it, such as a cancel, must go
        // to the controller returned here.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    // Deliver broadcasts until the service's next one with the action has come, and return it
    private Intent await(String name) throws InterruptedException {
        // Up to 1000 rounds 10 ms apart, about ten seconds, before failing.
        for (int tries = 0; tries < 1000; tries++) {
            // Idling the main looper delivers queued broadcasts and runs Handler posts such as
            // FileDownloader's cleanup.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals("com.music.dj.hamida.AudioCache.broadcast." + name)) {
                    // Removing the match lets a later await for the same action take the next one;
                    // returning at once means the iteration never continues after the removal.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + name);
    }

    // Serve the body at the path on this machine, in parts of the given size a little apart
    private String serve(String path, final int code, final String type, final byte[] body, final int part) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; one server serves every path a test adds.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The status and length are sent first, so even a 404 still gets its body.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For example, 14 bytes with a part of 14 go in one write, while 2000 bytes with a
                // part of 1 take 2000 writes.
                for (int start = 0; start < body.length; start += part) {
                    out.write(body, start, Math.min(part, body.length - start));
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Unlike SONG and OTHER, this URI carries the server's real port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // A file on disk in the cache for the URI, as a download leaves it
    private File cached(String uri) throws IOException {
        // The path the service would download to, so later steps find the file where a download
        // leaves it.
        final File file = new File(service.getTempPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.setPath(uri, file.getPath());
        // Only path and availability are set; the status stays NONE.
        service.setAvailable(uri, true);
        return file;
    }

    // Two entries, the first of them in the cache
    private static void fill(AudioCache cache) {
        // SONG ends DOWNLOADED at 100 and in the cache; OTHER only gets progress and status, so it
        // is tracked but not in the cache.
        cache.setPath(SONG, "/music/song.mp3");
        cache.setProgressStatus(SONG, 100, CacheStatus.DOWNLOADED);
        cache.setAvailable(SONG, true);
        cache.setProgressStatus(OTHER, 40, CacheStatus.CANCELLED);
    }

    /**
     * Checks every field fill set, so a field lost or misordered on the way shows up.
     */
    private static void assertFilled(AudioCache cache) {
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(SONG));
        assertEquals("/music/song.mp3", cache.getFilePath(SONG));
        assertTrue(cache.isInCache(SONG));
        assertEquals(40, cache.getItem(OTHER).progress);
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(OTHER));
        assertFalse(cache.isInCache(OTHER));
    }

    private Intent intent(String action, String extra, String value) {
        // For example, intent("DOWNLOAD", "FROM_URI", uri) gives the action ACTION + "DOWNLOAD"
        // with the extra EXTRA + "FROM_URI".
        return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
    }

    // Save the service's cache to the file, and wait for the outcome
    private void save(String filename) throws InterruptedException {
        // SAVE_CACHE only makes the service start AudioCacheSaver; running it writes the file, and
        // the SAVED broadcast must name the same file.
        send(intent("SAVE_CACHE", "FILENAME", filename));
        runStarted(AudioCacheSaver.class);
        assertEquals(filename, await("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    // Load the file into the service's cache, and wait for the outcome
    private void load(String filename) throws InterruptedException {
        // Done once the LOADED broadcast names the file, which happens only after the loader has
        // run.
        send(intent("LOAD_CACHE", "FILENAME", filename));
        runStarted(AudioCacheLoader.class);
        assertEquals(filename, await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void startRegistersTheReceiversOnAFreshCache() throws Exception {
        // START gives the service a cache of its own rather than the shared EMPTY placeholder.
        assertTrue(service.cache instanceof AudioCacheMap);
        assertFalse(service.cache == AudioCacheMap.EMPTY);
        int registered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The service's receivers are its inner classes, found by the $ in their names, and
            // each must be registered as not exported.
            if (wrapper.broadcastReceiver.getClass().getName().startsWith("com.music.dj.hamida.AudioCacheService$")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
                registered++;
            }
        }
        assertEquals(3, registered);
        // a FileDownloader broadcast about a tracked URI reaches the service
        service.setStatus(SONG, CacheStatus.QUEUED);
        // Sent as FileDownloader would send it, with FROM_URI and TO_PATH in the default category.
        app.sendBroadcast(new Intent("com.music.dj.hamida.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "TO_PATH", "/song"));
        // The service turns it into its own DOWNLOADING with the same path and moves the entry to
        // DOWNLOADING.
        assertEquals("/song", await("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(SONG));
    }

    @Test
    public void aBoundClientUsesTheCache() {
        final Intent bind = new Intent(app, AudioCacheService.class);
        // onBind hands back a ServiceBinder, so the client calls the service object directly.
        final AudioCache client = ((ServiceBinder)service.onBind(bind)).getService();
        assertFalse(client.isTracked(SONG));
        // An untracked URI reads as NONE without becoming tracked.
        assertEquals(CacheStatus.NONE, client.getStatus(SONG));
        client.setPath(SONG, "/music/song.mp3");
        client.setProgressStatus(SONG, 100, CacheStatus.READY);
        client.setAvailable(SONG, true);
        assertTrue(client.isTracked(SONG));
        assertTrue(client.isInCache(SONG));
        assertEquals(CacheStatus.READY, service.getStatus(SONG));
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
        // The names differ even for URIs that differ only by a query.
        assertNotEquals(client.getCachedName(SONG), client.getCachedName(SONG + "?b"));
        assertTrue(service.onUnbind(bind));
    }

    @Test
    public void statusChangesAreBroadcastAndTold() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // One setStatus must give one STATUS_CHANGE broadcast, with the status name in STATUS and
        // the URI in FILE, and exactly one listener call.
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        service.setStatus(SONG, CacheStatus.ERROR);
        final Intent change = await("STATUS_CHANGE");
        assertEquals("ERROR", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(List.of(SONG + " ERROR"), heard);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        final byte[] audio = "ID3 some audio".getBytes();
        final String uri = serve("/song.mp3", 200, "audio/mpeg", audio, audio.length);
        send(intent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
        // QUEUED as soon as the request is taken, before the downloader has run.
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
        runStarted(FileDownloader.class);
        await("DOWNLOADING");
        final Intent downloaded = await("DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The file at TO_PATH holds exactly the served bytes, and TO_PATH is the path the entry
        // records.
        assertArrayEquals(audio, Files.readAllBytes(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).toPath()));
        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("audio/*", accept);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isInCache(uri));
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
        // A cached file requested without OVERWRITE is not fetched: the service answers
        // ALREADY_IN_CACHE with the file's path and the given AUTOPLAY, sets READY and starts
        // nothing.
        final File file = cached(SONG);
        send(intent("DOWNLOAD", "FROM_URI", SONG).putExtra(EXTRA + "AUTOPLAY", true));
        final Intent already = await("ALREADY_IN_CACHE");
        assertEquals(SONG, already.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), already.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(already.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(CacheStatus.READY, service.getStatus(SONG));
        assertNull(shadowOf(app).getNextStartedService());
        // OVERWRITE starts FileDownloader again for the same URI; only the start is checked, not a
        // download.
        send(intent("DOWNLOAD", "FROM_URI", SONG).putExtra(EXTRA + "OVERWRITE", true));
        final Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
        assertEquals(SONG, fetch.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aFailedDownloadLeavesAnErrorAndNoFile() throws Exception {
        // One response has an HTML type with a charset parameter and the other is a 404; both must
        // fail.
        final String page = serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), 100);
        final String missing = serve("/missing.mp3", 404, "audio/mpeg", "gone".getBytes(), 100);
        for (String uri : new String[] {page, missing}) {
            send(intent("DOWNLOAD", "FROM_URI", uri));
            runStarted(FileDownloader.class);
            // For these errors the message arrives in FILE and names the rejected type or the
            // status code.
            final String message = await("ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(uri.equals(page) ? "text/html" : "404"));
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(service.isInCache(uri));
            // The entry's path points at no file afterwards, since the downloader deletes what it
            // wrote.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // a download of 20 seconds
        final String uri = serve("/slow.mp3", 200, "audio/mpeg", new byte[2000], 1);
        // Called directly rather than through a DOWNLOAD intent.
        service.download(uri, false, false);
        final ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        await("DOWNLOADING");
        final File partial = new File(service.getFilePath(uri));
        // Waits until the first bytes have created the file, so the cancel hits a copy that is
        // running.
        for (int tries = 0; tries < 1000 && !partial.exists(); tries++) {
            Thread.sleep(10);
        }
        service.cancelDownload(uri);
        // cancelDownload does not stop the thread itself; it starts FileDownloader with the CANCEL
        // action.
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.music.dj.hamida.FileDownloader.action.CANCEL", cancel.getAction());
        // Delivered to the same downloader instance, so it finds the running Download in its map.
        downloader.withIntent(cancel).startCommand(0, 2);
        // await fails the test if CANCELLED never comes within its time limit.
        while (!"CANCELLED".equals(await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"))) {
            // earlier changes
        }
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        assertFalse(partial.exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        // DELETE on a cached file: DELETED gives the URI and path, the file is gone, and the entry
        // is no longer in the cache.
        final File file = cached(SONG);
        send(intent("DELETE", "FROM_URI", SONG));
        final Intent deleted = await("DELETED");
        assertEquals(SONG, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(SONG));
        // a folder that is not empty cannot be deleted
        final String album = "http://localhost/album";
        final File folder = cached(album);
        // The file is swapped for a folder holding a subfolder at the same path, so File.delete
        // fails.
        folder.delete();
        new File(folder, "track").mkdirs();
        // deleteItem returns true here even though the background deletion later fails.
        assertTrue(service.deleteItem(album));
        final Intent error = await("ERROR");
        assertEquals(album, error.getStringExtra(EXTRA + "FILE"));
        // The error carries the URI in FILE and the path in the message, and the entry stays in
        // the cache.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(folder.getPath()));
        assertTrue(service.isInCache(album));
    }

    @Test
    public void saveCacheWritesTheDefaultFile() throws Exception {
        service.setStatus(SONG, CacheStatus.DOWNLOADED);
        // With no FILENAME extra, the file written is com.music.dj.hamida_cache.dat.
        send(new Intent(ACTION + "SAVE_CACHE"));
        runStarted(AudioCacheSaver.class);
        assertEquals("com.music.dj.hamida_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // getFileStreamPath finds the private file, and a nonzero length shows something was
        // written.
        assertTrue(app.getFileStreamPath("com.music.dj.hamida_cache.dat").length() > 0);
        // a name that is no private file cannot be written
        send(intent("SAVE_CACHE", "FILENAME", "no/file"));
        runStarted(AudioCacheSaver.class);
        // This ERROR broadcast carries an empty FILE extra.
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void theCacheCrossesAParcelWhole() {
        // as Android hands the AUDIO_CACHE extra between processes
        final AudioCacheMap cache = new AudioCacheMap();
        fill(cache);
        final Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the count writeToParcel wrote first.
        parcel.setDataPosition(0);
        assertFilled(AudioCacheMap.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void loadCacheGivesAFreshServiceTheSavedEntries() throws Exception {
        // fill goes through the service, so the service's own cache holds the entries.
        fill(service);
        save("cache.dat");
        // Destroying and starting again gives a service with a fresh cache, so the entries can
        // only come back from the file.
        controller.destroy();
        startService();
        load("cache.dat");
        assertFilled(service);
        // the loaded cache tells of its changes too
        received.clear();
        // The loaded map still reports its status changes as broadcasts.
        service.setStatus(OTHER, CacheStatus.QUEUED);
        assertEquals(OTHER, await("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        // a missing file and a broken one
        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        // A file that does not exist and one that holds no serialized map both give ERROR with an
        // empty FILE extra.
        for (String filename : new String[] {"missing.dat", "broken.dat"}) {
            send(intent("LOAD_CACHE", "FILENAME", filename));
            runStarted(AudioCacheLoader.class);
            assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
        }
        // A failed load leaves the current cache as it was, with OTHER still QUEUED.
        assertEquals(CacheStatus.QUEUED, service.getStatus(OTHER));
    }

    @Test
    public void requestItemSavesTheLoadedFileBeforeLoadingAnother() throws Exception {
        save("a");
        save("b");
        // With no file loaded, requestItem starts the loader at once.
        service.requestItem("a");
        runStarted(AudioCacheLoader.class);
        assertEquals("a", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // With a file loaded, asking for another first starts a saver for the loaded one.
        service.requestItem("b");
        // the load waits for the save
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        assertEquals("a", runStarted(AudioCacheSaver.class).getIntent().getStringExtra(EXTRA + "FILENAME"));
        await("SAVED");
        assertEquals("b", runStarted(AudioCacheLoader.class).getIntent().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void destroyUnregistersAndSavesTheLoadedFile() throws Exception {
        save("a");
        load("a");
        // Destroying after a load unregisters the service's receivers and starts a saver for the
        // loaded file.
        controller.destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver.getClass().getName().startsWith("com.music.dj.hamida.AudioCacheService$"));
        }
        assertEquals("a", runStarted(AudioCacheSaver.class).getIntent().getStringExtra(EXTRA + "FILENAME"));
    }
}
