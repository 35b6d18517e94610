/*
 * Stages of a cache entry; parcels carry them by constant name.
 */
package com.music.dj.hamida;

// Status of a cache entry
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
