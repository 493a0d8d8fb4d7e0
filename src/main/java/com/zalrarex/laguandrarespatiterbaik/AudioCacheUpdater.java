/*
 * Foreground background job that records one finished download, KEY at PATH, in the cache file
 * named by AUDIO_CACHE_FILENAME. It uses the map AudioCacheService holds under that name, or else
 * reads the file, or else starts an empty map. It marks the key cached and DOWNLOADED, writes the
 * whole map back, and broadcasts SAVED or ERROR carrying the request's extras.
 */
package com.zalrarex.laguandrarespatiterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
 * Records a finished download in a cache file that is no longer the current one
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.KEY");
        String path = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent); // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read from disk or newly made has no delete callback because the field is
                // transient, so deletion of a replaced file is not reported.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            // Set only after the write succeeds; any read or write failure falls through to ERROR.
            broadcast.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | ClassNotFoundException e) {
            broadcast.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
