/*
 * Passes a loaded map's status changes on to the service its loader receiver belongs to.
 */
package com.music.dj.hamida;

// Listener of a cache map loaded from a file, telling the service that loaded it
public class LoadedCacheListener extends ServiceCacheListener {

    public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver loaderReceiver) {
        super(loaderReceiver.service);
    }
}
