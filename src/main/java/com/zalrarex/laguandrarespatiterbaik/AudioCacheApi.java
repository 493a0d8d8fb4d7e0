/*
 * Declares what a client bound through AudioCacheBinder calls on the cache service: start or
 * remove a download per key, set an item's status, progress and cached flag, and look up its item
 * and path.
 */
package com.zalrarex.laguandrarespatiterbaik;

import android.app.PendingIntent;

/*
 * Public methods of AudioCacheService, as seen by a bound client
 */
public interface AudioCacheApi {
    boolean delete(String key);
    boolean download(String key);
    boolean download(String key, boolean ignoreIfCached, boolean sendIntentIfCached, PendingIntent intentIfCached);
    void setStatus(String key, CacheItem.Status status);
    void setProgress(String key, int progress);
    void setCached(String key, boolean cached);
    boolean hasEntry(String key);
    boolean isTracked(String key);
    CacheItem getItem(String key);
    String getPath(String key);
}
