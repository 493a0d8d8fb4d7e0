/*
 * AudioCacheMap calls this after every status, progress or cached change.
 */
package com.zalrarex.laguandrarespatiterbaik;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
