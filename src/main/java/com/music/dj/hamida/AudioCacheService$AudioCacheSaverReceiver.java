package com.music.dj.hamida;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
    {
        super();
        service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.music.dj.hamida.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
            // Mismatched names are ignored, so a pending load keeps waiting for the result of the
            // save it was queued behind.
            if (filename != null && filename.equals(service.savingFileName))
            {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFileName = "";
                // All three outcomes start the pending load, so a switch asked for in requestItem
                // goes ahead even if the save failed or was cancelled.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.startLoad(service.pendingFileName);
                    // startLoad clears pendingFileName only when it actually starts, and returns
                    // early if that name is already loading. Clearing it here covers both cases.
                    service.pendingFileName = "";
                    return;
                }
            }
        } else
        if ("com.music.dj.hamida.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName))
            {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.startLoad(service.pendingFileName);
                    service.pendingFileName = "";
                    return;
                }
            }
        } else
        if ("com.music.dj.hamida.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName))
            {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.startLoad(service.pendingFileName);
                    service.pendingFileName = "";
                    return;
                }
            }
        }
    }
}
