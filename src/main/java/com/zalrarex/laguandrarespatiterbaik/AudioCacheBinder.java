/*
 * Carries the service object itself, so a client bound in the same process calls it directly
 * through getService rather than over IPC.
 */
package com.zalrarex.laguandrarespatiterbaik;

import android.os.Binder;

/*
 * Binder handed to locally bound clients
 */
public class AudioCacheBinder<T extends AudioCacheApi> extends Binder {

    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
