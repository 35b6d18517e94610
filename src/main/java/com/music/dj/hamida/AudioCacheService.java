package com.music.dj.hamida;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// Audio cache service
public class AudioCacheService extends Service implements AudioCache {

    // whether loading or saving in progress
    boolean loading, saving;
    /**
     * Names of the save or load in flight. Receivers ignore results whose FILENAME extra differs.
     * "" means none is in flight, so the same file can be started again once its result arrives.
     */
    String savingFileName, loadingFileName;
    // loaded file name from cache file
    String loadedFileName = "";
    // requested file name
    String pendingFileName = "";
    // broadcast receivers
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheLoaderReceiver loadReceiver;
    private AudioCacheSaverReceiver saveReceiver;
    // listener to broadcast to
    AudioCacheListener listener;
    // track loaded cache items
    AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    // register a receiver for broadcasts sent within this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from Android 13 on and keeps other apps from delivering
        // these actions to the receivers. Older versions only offer the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // start saving the cache asynchronously to the given file
    private void startSave(String filename) {
        // do nothing if file name is empty
        if (filename == null || filename.length() <= 0 || cache == null) {
            // onDestroy also calls this with loadedFileName, which is "" when nothing was loaded,
            // so that call then does nothing.
            return;
        }
        // do nothing if already saving this file
        if (filename.equals(savingFileName)) {
            // Only a repeat of the same name is dropped. A save to another name still starts and
            // takes over savingFileName, after which results of the earlier save are ignored.
            return;
        }
        // start saving
        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The cast requires cache to be an AudioCacheMap here, otherwise this throws
        // ClassCastException.
        saveIntent.putExtra("com.music.dj.hamida.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saveIntent.putExtra("com.music.dj.hamida.extra.FILENAME", filename);
        // Set before the saver starts. The saver receiver clears both fields on SAVED, CANCELLED
        // or ERROR for this name.
        saving = true;
        savingFileName = filename;
        this.startService(saveIntent);
    }

    // method to load file into cache
    final void startLoad(String filename) {
        // do nothing if filename is empty
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        // do nothing if already loading this file
        if (filename.equals(loadingFileName)) {
            return;
        }
        // start loading
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        // Only the name is sent. The loaded map comes back in the LOADED broadcast and replaces
        // cache.
        loadIntent.putExtra("com.music.dj.hamida.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;
        this.startService(loadIntent);
        // reset pending file
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /*
     Implement AudioCache interface
     */
    @Override
    public final CacheItem getItem(String uri) {
        // Once onDestroy has set cache to null, this and the other getters return empty defaults
        // instead of throwing.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    // Switch to the given cache file, saving the loaded one first
    public final void requestItem(String uri) {
        if (uri == null || uri.length() <= 0) {
            return;
        }
        // The uri serves as a cache file name here. Example: with "a" loaded, requesting "b" saves
        // "a" and loads "b" once that save ends, while requesting "a" again only clears the
        // pending name.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            // file not loaded, so start loading
            startLoad(uri);
        } else if (!uri.equals(loadedFileName)) {
            // different file from loaded, so save loaded file, then load the current one
            pendingFileName = uri;
            // The saver receiver starts the load of pendingFileName when this save reports SAVED,
            // CANCELLED or ERROR. If a save of this same name is already running, this call is
            // dropped and the pending load waits on that earlier save.
            startSave(loadedFileName);
        } else {
            // same file, nothing to do
            pendingFileName = "";
        }
    }

    // Return the cache directory
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    // Assign external listener to broadcast to
    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    // Check whether the URI is being tracked
    @Override
    public final boolean isTracked(String uri) {
        return cache != null ? cache.isTracked(uri) : false;
    }

    // Check whether the URI is in the cache
    @Override
    public final boolean isInCache(String uri) {
        return cache != null ? cache.isInCache(uri) : false;
    }

    // Return the status of the URI
    @Override
    public final CacheStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    // Return the file path for the URI
    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    // Return the cached name for the URI
    @Override
    public final String getCachedName(String uri) {
        return cache != null ? cache.getCachedName(uri) : "";
    }

    // Return the temp name for the URI
    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    // Start the download of a given URI. Return true if started successfully or already in cache
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        // Start downloading in background to cache directory
        // do nothing if empty uri
        if (cache == null || uri == null || uri.length() <= 0 ) {
            // Returns true both when the file is already present and when a download was started.
            // It returns false only for a null cache, an empty uri or no network.
            return false;
        }
        // if file exists in cache then broadcast already in cache
        if (!overwrite && cache.isInCache(uri)) {
            // already in download directory, set status to READY
            String destinationPath = cache.getFilePath(uri);
            // ensure file exists
            final File destinationFile = new File(destinationPath);
            // isInCache alone is not taken as proof. If the file is gone from disk, this falls
            // through and downloads it again.
            if (destinationFile != null && destinationFile.exists()) {
                cache.setStatus(uri, CacheStatus.READY);
                // broadcast that it already in cache
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.music.dj.hamida.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.music.dj.hamida.extra.TO_PATH", destinationPath);
                broadcastIntent.putExtra("com.music.dj.hamida.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        // check network
        if (!NetworkUtil.isAvailable()) {
            return false;
        }
        // set status to QUEUED
        cache.setStatus(uri, CacheStatus.QUEUED);
        // create the cache directories if they do not exist
        final File cacheDir = new File(cache.getCacheDirectory());
        // Creates missing parent directories too. An existing directory is left as it is.
        cacheDir.mkdirs();

        // The entry's path is set to the temp path before TO_PATH is read from getFilePath below.
        String tempPath = cache.getTempPath(uri);
        cache.setPath(uri,tempPath);

        // download the file in background, Service is responsible for broadcasting cache events
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.music.dj.hamida.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.music.dj.hamida.extra.TO_PATH", cache.getFilePath(uri));
        downloadIntent.putExtra("com.music.dj.hamida.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.music.dj.hamida.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.music.dj.hamida.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.music.dj.hamida.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        return true;
    }

    // Asynchronously delete a file. Return true if the URI is in the cache
    public final boolean deleteItem(String uri) {
        // Start deleting in background, broadcast success afterwards
        // do nothing if empty uri or file not in cache
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkUtil.isAvailable() || !cache.isInCache(uri)) {
            // Returns false for a null cache, an empty uri, no network or a uri not in the cache.
            // Every later path returns true.
            return false;
        }
        // ensure file is downloaded
        final String destinationPath = cache.getFilePath(uri);
        // An empty stored path skips both branches and still returns true.
        if (destinationPath != null && destinationPath.length() > 0) {
            // ensure file exists first
            final File destinationFile = new File(destinationPath);
            if (destinationFile != null && destinationFile.exists()) {
                // delete the file in background
                final DeleteFileTask task = new DeleteFileTask(new DeleteCallback(this, uri, destinationPath));
                // The uri and path go to DeleteCallback so the outcome can be tied back to this
                // entry.
                task.execute(destinationPath);
                return true;
            } else {
                // not in cache
                cache.setAvailable(uri, false);
                cache.setStatus(uri, CacheStatus.READY);
            }
        }
        return true;
    }

    // Cancel the download of a given URI
    public final void cancelDownload(String uri) {
        // Start cancelling in background
        // do nothing if empty uri
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        // check status of uri
        CacheStatus status = cache.getStatus(uri);
        // only a running download is cancelled
        if (status == CacheStatus.QUEUED) {
            // queued downloads are not cancelled here
        } else if (status == CacheStatus.DOWNLOADING) {
            // cancel the download in background
            final String cancelIntentAction = "com.music.dj.hamida.FileDownloader.action.CANCEL";
            // Only DOWNLOADING gets a CANCEL request. QUEUED and every other status are left as
            // they are. The intent names both the action and the FileDownloader class.
            final Intent downloadIntent = new Intent(cancelIntentAction, null,
                    getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.music.dj.hamida.extra.FROM_URI", uri);
            startService(downloadIntent);
        }
    }

    // Set the status of the specified URI
    @Override
    public final void setStatus(String uri, CacheStatus status) {
        // Like the other setters, this does nothing once onDestroy has set cache to null.
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    // Set the file path of the specified URI
    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    // Set the progress of the specified URI
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    // Set the progress and status of the specified URI
    @Override
    public final void setProgressStatus(String uri, int progress, CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    // Set the availability of the specified URI
    @Override
    public final void setAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setAvailable(uri, available);
        }
    }

    // Broadcast that audio data has been saved
    final void broadcastSaved(String filename) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast that audio data has been loaded
    final void broadcastLoaded(String filename) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast that audio load or save has been cancelled
    final void broadcastCancelled(String filename) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast an error for the given file
    final void broadcastErrorFile(String filename) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts carry their subject in the FILE extra, and broadcastError sends ""
        // there.
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILE", filename);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast an error without a file
    final void broadcastError() {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    // Broadcast an error message for the given file
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast that status of the given file has been changed
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null, since name() is called on it.
        broadcastIntent.putExtra("com.music.dj.hamida.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast that file is deleted
    final void broadcastDeleted(String fromUri, String toPath) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast that the given file is downloading
    final void broadcastDownloading(String fromUri, String toPath) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    // Broadcast that the given file is downloaded
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        // broadcast event to listener
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.dj.hamida.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // initialize the cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // create a listener
        final ServiceCacheListener listener = new ServiceCacheListener(this);
        cache.setListener(listener);

        // The null checks keep any receiver from being registered twice.
        if (downloadReceiver == null) {
            // create file download receiver and register its intent filters
            final IntentFilter downloadIntentFilter = new IntentFilter("com.music.dj.hamida.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.music.dj.hamida.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.music.dj.hamida.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.music.dj.hamida.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create a broadcast receiver
            downloadReceiver = new FileDownloaderReceiver(this);
            if (downloadReceiver != null) {
                registerAppReceiver(downloadReceiver, downloadIntentFilter);
            }
        }

        if (saveReceiver == null) {
            // create audio cache saver receiver and register its intent filters
            final IntentFilter saverIntentFilter = new IntentFilter("com.music.dj.hamida.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.music.dj.hamida.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.music.dj.hamida.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create a broadcast receiver
            saveReceiver = new AudioCacheSaverReceiver(this);
            if (saveReceiver != null) {
                registerAppReceiver(saveReceiver, saverIntentFilter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loadReceiver == null) {
            // create audio cache loader receiver and register its intent filters
            final IntentFilter loaderIntentFilter = new IntentFilter("com.music.dj.hamida.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.music.dj.hamida.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.music.dj.hamida.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create a broadcast receiver
            loadReceiver = new AudioCacheLoaderReceiver(this);
            if (loadReceiver != null) {
                registerAppReceiver(loadReceiver, loaderIntentFilter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    @Override
    public void onDestroy() {
        // unregister download receiver
        if (downloadReceiver != null) {
            // Receivers are unregistered before cache is set to null below, so their onReceive
            // never sees a null cache.
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // unregister saver receiver
        if (saveReceiver != null) {
            unregisterReceiver(saveReceiver);
            saveReceiver = null;
            saving = false;
            // Clearing savingFileName here keeps the final save below from being dropped as a
            // repeat of one still in flight.
            savingFileName = "";
        }
        // unregister loader receiver
        if (loadReceiver != null) {
            unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // ensure current file is saved
        startSave(loadedFileName);
        // unregister listener
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, every AudioCache method returns its default or does nothing.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since a null action throws here.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing beyond having the service running.
        if (action.equals("com.music.dj.hamida.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.music.dj.hamida.AudioCache.action.SAVE_CACHE")) {
            // save the cache data
            String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default name, so a default load
                // reads what a default save wrote.
                filename = "com.music.dj.hamida_cache.dat";
            }
            // save the cache, if not in progress already
            startSave(filename);
        } else if (action.equals("com.music.dj.hamida.AudioCache.action.LOAD_CACHE")) {
            // load the cache data
            String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.music.dj.hamida_cache.dat";
            }
            // load the cache, if not in progress already
            startLoad(filename);
        } else if (action.equals("com.music.dj.hamida.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.music.dj.hamida.AudioCache.action.DOWNLOAD")) {
            // download the file
            final String uri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
            // Missing flags default to false, which means no overwrite and no autoplay. The
            // results of download and deleteItem are not used here.
            final boolean overwrite = intent.getBooleanExtra("com.music.dj.hamida.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.music.dj.hamida.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        } else if (action.equals("com.music.dj.hamida.AudioCache.action.DELETE")) {
            // delete the file
            final String uri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
            deleteItem(uri);
        }

        // do not restart if killed
        return START_NOT_STICKY;
    }

    public static class FileDownloaderReceiver extends BroadcastReceiver
    {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService audiocacheservice)
        {
            super();
            service = audiocacheservice;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.dj.hamida.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
                // Broadcasts without a URI, or for URIs this cache does not track, are ignored.
                if (fromUri == null || fromUri.length() <= 0 || !service.cache.isTracked(fromUri))
                    return;
                String toPath = intent.getStringExtra("com.music.dj.hamida.extra.TO_PATH");
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
            // The actions are distinct, so at most one branch runs even though this is a separate if.
            if ("com.music.dj.hamida.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !service.cache.isTracked(fromUri))
                    return;
                String toPath = intent.getStringExtra("com.music.dj.hamida.extra.TO_PATH");
                service.cache.setAvailable(fromUri, true);
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                // AUTOPLAY is passed on as received and defaults to false when missing.
                boolean autoplay = intent.getBooleanExtra("com.music.dj.hamida.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            } else
            if ("com.music.dj.hamida.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
                // A cancellation only updates the status. No broadcast is sent to clients for it.
                if (fromUri != null && fromUri.length() > 0 && service.cache.isTracked(fromUri))
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            } else
            if ("com.music.dj.hamida.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.isTracked(fromUri))
                {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.music.dj.hamida.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        service.broadcastErrorFile(errorMessage);
                        return;
                    }
                    // Without a message, the error goes out with an empty FILE extra.
                    service.broadcastError();
                    return;
                }
            }
        }
    }

    public static class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
        {
            super();
            service = audiocacheservice;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.dj.hamida.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
                // Any name other than the load in flight is ignored, including late results of an
                // earlier load.
                if (filename != null && filename.equals(service.loadingFileName))
                {
                    service.loadedFileName = filename;
                    // The loaded map replaces the service's cache outright.
                    service.cache = (AudioCacheMap)intent.getParcelableExtra("com.music.dj.hamida.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFileName))
                        service.pendingFileName = "";
                    // The listener set in onCreate belongs to the old map, so the new map needs its
                    // own.
                    service.cache.setListener(new LoadedCacheListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else
            if ("com.music.dj.hamida.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName))
                {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else
            if ("com.music.dj.hamida.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName))
                {
                    // This error goes out with "" as FILE rather than the file name.
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                    return;
                }
            }
        }
    }

    public static class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
        {
            super();
            service = audiocacheservice;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.dj.hamida.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
                // Mismatched names are ignored, so a pending load keeps waiting for the result of the
                // save it was queued behind.
                if (filename != null && filename.equals(service.savingFileName))
                {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFileName = "";
                    // All three outcomes start the pending load, so a switch asked for in requestItem
                    // goes ahead even if the save failed or was cancelled.
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                    {
                        service.startLoad(service.pendingFileName);
                        // startLoad clears pendingFileName only when it actually starts, and returns
                        // early if that name is already loading. Clearing it here covers both cases.
                        service.pendingFileName = "";
                        return;
                    }
                }
            } else
            if ("com.music.dj.hamida.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName))
                {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                    {
                        service.startLoad(service.pendingFileName);
                        service.pendingFileName = "";
                        return;
                    }
                }
            } else
            if ("com.music.dj.hamida.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName))
                {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                    {
                        service.startLoad(service.pendingFileName);
                        service.pendingFileName = "";
                        return;
                    }
                }
            }
        }
    }

}
