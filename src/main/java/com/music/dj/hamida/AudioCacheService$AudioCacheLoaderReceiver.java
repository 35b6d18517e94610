package com.music.dj.hamida;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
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
