/*
 * Runs on the IntentService worker thread. It opens the private file named by the FILENAME extra,
 * reads the URI-to-entry map that AudioCacheSaver serialized there, and copies it into a new
 * AudioCacheMap. Exactly one broadcast follows, carrying the same FILENAME so a receiver can match
 * it to its request. LOADED adds the map as the AUDIO_CACHE extra.
 */
package com.music.dj.hamida;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectInputStream;
import java.util.Map;

// Reads an audio cache map back from a file that AudioCacheSaver wrote
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.music.dj.hamida.extra.FILENAME");
        final Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.dj.hamida.extra.FILENAME", filename);
        // a missing file, or one that holds no saved map, is an error
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            final AudioCacheMap cache = new AudioCacheMap();
            // An object that is not a Map fails this cast and ends in ERROR as well.
            cache.items.putAll((Map<String, CacheItem>)in.readObject());
            broadcastIntent.putExtra("com.music.dj.hamida.extra.AUDIO_CACHE", cache);
            broadcastIntent.setAction("com.music.dj.hamida.AudioCacheLoader.broadcast.LOADED");
        } catch (Exception e) {
            broadcastIntent.setAction("com.music.dj.hamida.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcastIntent);
    }
}
