package com.music.dj.hamida;

// The audio cache: an entry for each tracked URI, as kept by AudioCacheMap and served by
// AudioCacheService
public interface AudioCache {

    // Return the entry of the URI, or an empty one when it is not tracked
    CacheItem getItem(String uri);

    // Return the directory that downloaded files are kept in
    String getCacheDirectory();

    // Assign the listener told of status changes
    void setListener(AudioCacheListener listener);

    // Check whether the URI is being tracked
    boolean isTracked(String uri);

    // Check whether the file of the URI is available in the cache
    boolean isInCache(String uri);

    // Return the status of the URI
    CacheStatus getStatus(String uri);

    // Return the file path for the URI
    String getFilePath(String uri);

    // Return the file name the URI is cached under
    String getCachedName(String uri);

    // Return the path in the cache directory that the URI is downloaded to
    String getTempPath(String uri);

    // Set the status of the specified URI
    void setStatus(String uri, CacheStatus status);

    // Set the file path of the specified URI
    void setPath(String uri, String path);

    // Set the progress of the specified URI
    void setProgress(String uri, int progress);

    // Set the progress and status of the specified URI
    void setProgressStatus(String uri, int progress, CacheStatus status);

    // Set the availability of the specified URI
    void setAvailable(String uri, boolean available);
}
