/*
 * Robolectric tests of the save, load and update jobs run through the service. A saved map reloads
 * in a fresh service, ONLY_IF_CHANGED skips saving when nothing changed, and a missing file
 * reports ERROR. A download started under one cache file is written back to that file after
 * another file is loaded.
 */
package com.zalrarex.laguandrarespatiterbaik;

import static com.zalrarex.laguandrarespatiterbaik.ServiceRunner.PREFIX;
import static com.zalrarex.laguandrarespatiterbaik.ServiceRunner.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Save, load and update jobs on cache files
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private static final String KEY = "http://127.0.0.1/song.mp3";

    @Test
    public void savedMapLoadsInNewService() {
        ServiceRunner host = new ServiceRunner();
        host.start();
        host.service.setCached(KEY, true);
        host.send(intent("SAVE_CACHE", "saved.dat"));
        assertNotNull(host.last("SAVED"));
        AudioCacheService.putCacheMap("saved.dat", null);

        ServiceRunner next = new ServiceRunner();
        next.start();
        next.send(intent("LOAD_CACHE", "saved.dat"));
        assertEquals("saved.dat", next.last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(next.service.hasEntry(KEY));
    }

    @Test
    public void unchangedCacheIsNotSaved() {
        ServiceRunner host = new ServiceRunner();
        host.start();
        // Called directly without settle, so a started job stays queued where it can be inspected;
        // the test expects a fresh service to count as unchanged.
        host.service.onStartCommand(intent("SAVE_CACHE", "unchanged.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void changeDuringSaveIsSavedLater() throws InterruptedException {
        ServiceRunner host = new ServiceRunner();
        host.start();
        host.service.setCached(KEY, true);
        host.service.onStartCommand(intent("SAVE_CACHE", "during.dat"), 0, 0);
        Thread.sleep(5); // the change comes after the save started
        // This change comes after SAVE_CACHE was handled but before settle runs the saver job, and
        // the test expects it to still count as changed afterwards.
        host.service.setCached(KEY + "?2", true);
        ServiceRunner.settle();
        assertNotNull(host.last("SAVED"));
        // Because of the change made during the first save, ONLY_IF_CHANGED must still queue a
        // job.
        host.service.onStartCommand(intent("SAVE_CACHE", "during.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 0);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void missingFileIsAnError() {
        ServiceRunner host = new ServiceRunner();
        host.start();
        // No missing.dat exists in the files folder, and the service is expected to turn that into
        // ERROR without LOADED.
        host.send(intent("LOAD_CACHE", "missing.dat"));
        assertNotNull(host.last("ERROR"));
        assertNull(host.last("LOADED"));
    }

    @Test
    public void downloadForEarlierFileIsRecordedThere() throws Exception {
        HttpServer server = DownloadTest.serve();
        String song = DownloadTest.url(server, "song.mp3");
        ServiceRunner host = new ServiceRunner();
        host.start();
        host.send(intent("LOAD_CACHE", "first.dat"));
        // Started without settle, so the download only runs during the next send, by which time
        // second.dat has been requested.
        host.service.onStartCommand(intent("DOWNLOAD", song), 0, 0);
        host.send(intent("LOAD_CACHE", "second.dat"));
        server.stop(0);
        String path = host.last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        // Reads first.dat straight from disk, where the finished download must be recorded with
        // the same path DOWNLOADED reported.
        AudioCacheMap first = AudioCacheMap.read(RuntimeEnvironment.getApplication().getFileStreamPath("first.dat"));
        assertTrue(first.hasEntry(song));
        assertEquals(path, first.getPath(song));
    }
}
