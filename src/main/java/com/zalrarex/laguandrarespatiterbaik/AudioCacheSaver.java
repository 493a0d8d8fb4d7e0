/*
 * Background job, run as a foreground service, that serializes the map AudioCacheService holds for
 * the FILENAME extra into that file in the app's private files folder. It then broadcasts SAVED or
 * ERROR with the filename.
 */
package com.zalrarex.laguandrarespatiterbaik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 * Writes the cache map of FILENAME to that file in the app's files folder
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /*
     * Notification of a foreground cache service, on the audio cache channel
     */
    static Notification notification(Context context) {
        // Built on the notification channel id audio_cache; both this saver and AudioCacheUpdater
        // post it under R.id.audio_cache_notification.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // If no map is held under the name, nothing is written and result stays ERROR; a failed
        // write also leaves ERROR.
        if (map != null) {
            try {
                // Replaces the file's contents with the whole current map.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // reported as an error
            }
        }
        Intent broadcast = new Intent("com.zalrarex.laguandrarespatiterbaik.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
