package com.music.dj.hamida;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice)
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
            boolean flag = intent.getBooleanExtra("com.music.dj.hamida.extra.AUTOPLAY", false);
            service.broadcastDownloaded(fromUri, toPath, flag);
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
