package com.zalrarex.laguandrarespatiterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/*
 * The host: runs AudioCacheService under Robolectric, as Android would, and sends it the intents
 * named by -Dintents, e.g. -Dintents="LOAD_CACHE=songs.dat DOWNLOAD=http://127.0.0.1:8000/a.mp3".
 * Not a test: plain `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRunner {

    /**
     * Package prefix shared by actions, broadcasts and extras.
     */
    static final String PREFIX = "com.zalrarex.laguandrarespatiterbaik.";

    /**
     * Only broadcasts listed here are recorded and printed.
     */
    static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
        "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"};

    /*
     * Every AudioCache.broadcast.* sent so far
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();

    AudioCacheService service;

    /*
     * Create the service with external storage mounted, and listen to its broadcasts
     */
    AudioCacheService start() {
        // Mounted first so downloads are allowed; tests that need it unmounted change it after
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new application per run: drop the receivers that earlier runs left on the singleton
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Senders add CATEGORY_DEFAULT, and a filter must list every category of an intent for it
        // to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.replace(PREFIX + "extra.", "")).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);
        // Only create() runs; send and the tests call onStartCommand directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        return service;
    }

    /*
     * An AudioCache action with its value as FILENAME (*_CACHE) or FROM_URI
     */
    static Intent intent(String action, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        // intent("LOAD_CACHE", "songs.dat") puts FILENAME=songs.dat; intent("DOWNLOAD", uri) puts
        // FROM_URI=uri.
        intent.putExtra(PREFIX + "extra." + (action.endsWith("_CACHE") ? "FILENAME" : "FROM_URI"), value);
        return intent;
    }

    /*
     * Send an intent to the service, then let everything it asked for run
     */
    void send(Intent intent) {
        service.onStartCommand(intent, 0, 0);
        settle();
    }

    /*
     * Start the helper services that were asked for and run the loopers until nothing is left to do
     */
    static void settle() {
        // FileDeleteTask runs on this pool, off the loopers.
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // Wait until every submitted AsyncTask has finished, so its result is posted to the
            // main looper.
            while (asyncTasks.getCompletedTaskCount() < asyncTasks.getTaskCount()) {
                Thread.yield();
            }
            // Another round if a finished task left work on the main looper.
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            Intent started;
            // Robolectric only records startService calls. Each one is built and started here, and
            // the loop runs again for the work it causes.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, started).create().startCommand(0, 0);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
        }
    }

    /*
     * The last AudioCache.broadcast.* of that name, or null
     */
    Intent last(String name) {
        Intent result = null;
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                // Later matches replace earlier ones, so the last one sent wins.
                result = broadcast;
            }
        }
        return result;
    }

    /*
     * Print status, cached flag and path of an item, as a bound client reads it
     */
    static void printItem(AudioCacheApi api, String key) {
        CacheItem item = api.getItem(key);
        System.out.println("ITEM " + key + " status=" + item.status + " cached=" + item.cached + " path=" + item.path);
    }

    @Test
    public void run() {
        start();
        Set<String> uris = new LinkedHashSet<String>();
        // Arguments are split on whitespace, so values cannot contain spaces.
        for (String argument : System.getProperty("intents", "").trim().split("\\s+")) {
            if (argument.isEmpty()) {
                continue;
            }
            String action = argument.split("=", 2)[0];
            String value = argument.substring(action.length()).replaceFirst("^=", "");
            // Other actions carry URIs; each is printed once at the end, in first-seen order.
            if (!action.endsWith("_CACHE")) {
                uris.add(value);
            }
            System.out.println("> " + action + " " + value);
            send(intent(action, value));
        }
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((AudioCacheBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        for (String uri : uris) {
            printItem(api, uri);
        }
    }
}
