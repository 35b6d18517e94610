/*
 * Receives each status change an AudioCache makes, with the URI and its new status.
 */
package com.music.dj.hamida;

// Told by an AudioCache when the status of an entry changes
public interface AudioCacheListener {

    void onStatusChange(String uri, CacheStatus status);
}
