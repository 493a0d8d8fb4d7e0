/*
 * Background job that deserializes the cache map stored under the FILENAME extra in the app's
 * private files folder and hands it to AudioCacheService.putCacheMap. It reports LOADED,
 * FILE_NOT_FOUND or ERROR through a local broadcast that carries the filename.
 */
package com.zalrarex.laguandrarespatiterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
 * Reads the cache map of FILENAME from the app's files folder and publishes it
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result;
        // When wasNotFound is true, the file is not opened even if it exists, and either check
        // leads to FILE_NOT_FOUND.
        if (AudioCacheService.wasNotFound(this, filename) || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException | ClassNotFoundException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed unchanged, or false when absent, so whoever receives the
        // result sees the same flag the request carried.
        broadcast.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
