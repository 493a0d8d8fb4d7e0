package com.zalrarex.laguandrarespatiterbaik;

import java.io.Serializable;

/**
 * State of one cached audio key. Fields are public and mutable, so every holder of the item sees
 * changes.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /*
     * Download status of a cached entry
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean cached = false;
    /**
     * Empty, not null, when no path is set.
     */
    public String path = "";
    public int progress = 0;

    /*
     * The item for a key that the map does not hold
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
