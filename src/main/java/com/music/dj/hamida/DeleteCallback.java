/*
 * Holds the URI and path of one deletion. When told the outcome, it either marks the entry as not
 * in the cache and READY and broadcasts the deletion, or broadcasts an error naming the path.
 */
package com.music.dj.hamida;

// Updates the cache and tells clients once the file of a URI has been deleted
public class DeleteCallback {

    private final AudioCacheService service;
    private final String uri, path;

    public DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    public void onDeleted(boolean deleted) {
        if (deleted) {
            // as deleteItem sets an entry whose file is not on disk
            service.setAvailable(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            // The entry is left as it was, so it stays available in the cache.
            service.broadcastErrorMessage(uri, "Could not delete " + path);
        }
    }
}
