/*
 * Robolectric tests of a bound client and of the cache map's rules. They check that a status
 * change arrives as a broadcast, that cached differs from tracked, that new paths avoid existing
 * files, and that merging keeps the other map's items.
 */
package com.zalrarex.laguandrarespatiterbaik;

import static com.zalrarex.laguandrarespatiterbaik.ServiceRunner.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The bound service and the rules of the cache map
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String KEY = "http://127.0.0.1/music/song.mp3";

    @Test
    public void boundClientSetsStatus() {
        ServiceRunner host = new ServiceRunner();
        host.start();
        // onBind returns the AudioCacheBinder, and its service is used through the AudioCacheApi
        // view, as a bound client would use it.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((AudioCacheBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
        api.setStatus(KEY, CacheItem.Status.QUEUED);
        assertEquals(CacheItem.Status.QUEUED, api.getItem(KEY).status);
        // LocalBroadcastManager delivers on the main looper, so STATUS_CHANGE only arrives once
        // settle runs it.
        ServiceRunner.settle();
        Intent change = host.last("STATUS_CHANGE");
        assertEquals(KEY, change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
    }

    @Test
    public void hasEntryOnlyWhenCached() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(KEY, CacheItem.Status.QUEUED);
        assertTrue(map.isTracked(KEY));
        // Setting a status creates the item, so the key is tracked, but hasEntry also needs cached
        // to be true.
        assertFalse(map.hasEntry(KEY));
        map.setCached(KEY, true);
        assertTrue(map.hasEntry(KEY));
    }

    @Test
    public void newPathSkipsExistingFiles() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // The folder must exist for createNewFile below to succeed.
        new File(map.getDirectory()).mkdirs();
        File first = new File(map.newPath(KEY));
        assertEquals("song.mp3", first.getName());
        assertTrue(first.createNewFile());
        // With song.mp3 taken, newPath splits it into base song and extension .mp3 and tries
        // song-1.mp3, which does not exist yet.
        String second = map.newPath(KEY);
        assertNotEquals(first.getPath(), second);
        assertFalse(new File(second).exists());
    }

    @Test
    public void mergedItemsWin() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("kept", CacheItem.Status.ERROR);
        map.setStatus(KEY, CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached(KEY, true);
        map.merge(other);
        // merge uses putAll, so this map now holds the other map's very instance for KEY in place
        // of its QUEUED item.
        assertSame(other.getItem(KEY), map.getItem(KEY));
        assertEquals(CacheItem.Status.ERROR, map.getItem("kept").status);
    }
}
