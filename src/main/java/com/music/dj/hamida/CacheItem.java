/*
 * One URI's status, file path, download progress and availability; the defaults are NONE, an empty
 * path, 0 and false.
 */
package com.music.dj.hamida;

import java.io.Serializable;

// One entry of the audio cache
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    CacheStatus status = CacheStatus.NONE;
    String path = "";
    int progress;
    boolean available;

    // Return an entry for a URI that is not tracked
    public static CacheItem empty() {
        return new CacheItem();
    }
}
