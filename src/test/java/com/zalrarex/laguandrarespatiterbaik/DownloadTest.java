/*
 * Robolectric tests that drive download and delete requests through the service against a local
 * HTTP server. Served bytes land in the file, a repeat request is answered from the cache, HTML is
 * refused and nothing starts without storage. OVERWRITE replaces the file and deletes the old one,
 * and DELETE removes the file and resets the entry.
 */
package com.zalrarex.laguandrarespatiterbaik;

import static com.zalrarex.laguandrarespatiterbaik.ServiceRunner.PREFIX;
import static com.zalrarex.laguandrarespatiterbaik.ServiceRunner.intent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/*
 * Download and delete jobs, against a server on 127.0.0.1
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final byte[] BODY = "not really audio".getBytes();

    private final ServiceRunner host = new ServiceRunner();
    private HttpServer server;
    private String song;

    /*
     * Serve BODY at every path, typed text/html for *.html and audio/mpeg otherwise
     */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
                // A known length makes TOTAL_BYTES equal the body size rather than -1.
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Before
    public void setUp() throws IOException {
        // Each test gets a new server and host; start mounts external storage before the service
        // is created.
        server = serve();
        song = url(server, "song.mp3");
        host.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadKeepsServedBytes() throws IOException {
        host.send(intent("DOWNLOAD", song));
        String path = host.last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        // The file at the reported TO_PATH must hold exactly the served bytes, and the map must
        // mark the key cached and DOWNLOADED.
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.hasEntry(song));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(song).status);
    }

    @Test
    public void repeatedDownloadIsAlreadyInCache() {
        host.send(intent("DOWNLOAD", song));
        host.send(intent("DOWNLOAD", song));
        // The second request is answered from the cache with the first download's path instead of
        // fetching again.
        assertEquals(host.service.getPath(song), host.last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // After answering from the cache, the service must have left the foreground.
        assertTrue(shadowOf(host.service).isForegroundStopped()); // no download is left counted
    }

    @Test
    public void htmlIsRefused() {
        String page = url(server, "page.html");
        // page.html is served as text/html, and the test expects the request to end in ERROR with
        // no file at the recorded path.
        host.send(intent("DOWNLOAD", page));
        assertEquals(CacheItem.Status.ERROR, host.service.getItem(page).status);
        assertNotNull(host.last("ERROR"));
        assertNull(host.last("DOWNLOADED"));
        // A type rejected by FileDownloader fails before the output file is opened, so none is
        // left behind.
        assertFalse(new File(host.service.getPath(page)).exists());
    }

    @Test
    public void noDownloadWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download must return false and start no helper service.
        assertFalse(host.service.download(song));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void overwriteDeletesReplacedFile() {
        host.send(intent("DOWNLOAD", song));
        String old = host.service.getPath(song);
        // The new download must get a path other than the old one. The old file must be deleted
        // and reported by a DELETED broadcast with its path in TO_PATH.
        host.send(intent("DOWNLOAD", song).putExtra(PREFIX + "extra.OVERWRITE", true));
        assertFalse(new File(old).exists());
        assertEquals(old, host.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNotEquals(old, host.service.getPath(song));
        assertTrue(new File(host.service.getPath(song)).exists());
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() {
        host.send(intent("DOWNLOAD", song));
        String path = host.service.getPath(song);
        host.send(intent("DELETE", song));
        assertFalse(new File(path).exists());
        // DELETED carries the key as FROM_URI, and the item stays tracked but is reset to not
        // cached and READY.
        assertEquals(song, host.last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(host.service.getItem(song).cached);
        assertEquals(CacheItem.Status.READY, host.service.getItem(song).status);
    }

    @Test
    public void deleteWithoutEntryChangesNothing() {
        host.send(intent("DELETE", song));
        // An untracked key produces no broadcast and creates no item.
        assertTrue(host.broadcasts.isEmpty());
        assertFalse(host.service.isTracked(song));
    }
}
