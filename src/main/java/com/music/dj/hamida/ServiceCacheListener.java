/*
 * Set as a cache's listener, it broadcasts each status change through the service, then tells the
 * listener a client set on the service, if any. The broadcast always goes out first.
 */
package com.music.dj.hamida;

// Hands the status changes of the service's cache on as broadcasts and to the service's listener
public class ServiceCacheListener implements AudioCacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        // the listener a client set with setListener, if any
        if (service.listener != null) {
            service.listener.onStatusChange(uri, status);
        }
    }
}
