package com.zalrarex.laguandrarespatiterbaik;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Map from an audio URI (the key) to its cache item
 */
public class AudioCacheMap implements Serializable {

    /**
     * Files written by write() read back only while this stays 1L and the fields of this class and
     * CacheItem stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /*
     * Told the outcome when setPath deletes the file of a replaced path
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Transient, so it is not written. A map from read() has no listener until one is set.
     */
    public transient StatusListener statusListener;

    /**
     * Transient too: a map from read() has no delete callback until one is set.
     */
    public transient DeleteCallback deleteCallback;

    /**
     * Items are shared objects. Setters change them in place, and merge copies references, not
     * items.
     */
    private final ConcurrentHashMap<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /*
     * Returns the item for the key, or null
     */
    private CacheItem find(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is treated as missing.
        return (key != null) ? items.get(key) : null;
    }

    /*
     * Returns the item for the key, creating it when missing
     */
    private CacheItem item(String key) {
        // Unlike find, a null key throws NullPointerException here.
        CacheItem item = items.get(key);
        if (item == null) {
            items.putIfAbsent(key, new CacheItem()); // the saver and updater work on other threads
            // Re-read so that when two threads race, both get the one item that won putIfAbsent.
            item = items.get(key);
        }
        return item;
    }

    /*
     * Tell the status listener, if any
     */
    private void changed(String key, CacheItem item) {
        // Called after every setter even when the value is unchanged; setPath does not call it.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public void setCached(String key, boolean cached) {
        CacheItem item = item(key);
        item.cached = cached;
        changed(key, item);
    }

    /*
     * Returns true if a cached file is recorded for the key
     */
    public boolean hasEntry(String key) {
        CacheItem item = find(key);
        return (item != null) && item.cached;
    }

    /*
     * Returns true if the map holds an item for the key, in any state
     */
    public boolean isTracked(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // A fresh default item for a missing key; changes to it are not kept in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        CacheItem item = find(key);
        // Never null: empty for a missing item or an unset path.
        return ((item != null) && (item.path != null)) ? item.path : "";
    }

    /*
     * Folder of cached audio on external storage
     */
    public String getDirectory() {
        // The folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /*
     * A path in the cache folder, named after the key's last path segment, where no file exists yet
     */
    public String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // A leading dot stays in the base: ".hidden" has base ".hidden" and no extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String directory = getDirectory();
        File file = new File(directory, name);
        // The file is not created, so two calls before any download return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /*
     * Record the path; the file of a different earlier path is deleted off the main thread
     */
    public void setPath(final String key, String path) {
        CacheItem item = item(key);
        final String oldPath = item.path;
        item.path = path;
        // Nothing is deleted for an empty, unchanged or already missing old path. The new path is
        // recorded before the delete starts.
        if ((oldPath != null) && (oldPath.length() > 0) && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The callback gets deleted as false when the old file could not be removed.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
                @Override
                public void onFileDeleted(boolean deleted) {
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(key, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    /*
     * Put the other map's items into this one; for a key in both, the other's item wins
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /*
     * Write the map to a file
     */
    public void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        }
    }

    /*
     * Read a map from a file
     */
    public static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A file holding some other object gives ClassCastException.
            return (AudioCacheMap) in.readObject();
        }
    }
}
