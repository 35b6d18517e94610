/*
 * Gives a bound client in the same process direct access to the AudioCacheService instance it
 * wraps.
 */
package com.music.dj.hamida;

import android.os.Binder;

// Binder handed to clients bound to the audio cache service
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    // Return the service, so that a client can call it
    public AudioCacheService getService() {
        return service;
    }
}
