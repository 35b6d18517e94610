/*
 * Takes the AudioCacheMap from the AUDIO_CACHE extra and serializes its items map, as one object,
 * into the app's private file named by FILENAME, replacing what was there. One broadcast follows
 * either way, SAVED or ERROR, carrying the same FILENAME.
 */
package com.music.dj.hamida;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectOutputStream;

// Writes an audio cache map to a file in the app's private files folder
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
        final AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.music.dj.hamida.extra.AUDIO_CACHE");
        final Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILENAME", filename);
        // Any exception ends in ERROR, such as a name with a path separator, which openFileOutput
        // rejects, or an absent cache extra.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            out.writeObject(cache.items);
            broadcastIntent.setAction("com.music.dj.hamida.AudioCacheSaver.broadcast.SAVED");
        } catch (Exception e) {
            broadcastIntent.setAction("com.music.dj.hamida.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(broadcastIntent);
    }
}
