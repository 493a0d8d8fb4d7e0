package com.zalrarex.laguandrarespatiterbaik;

import android.os.Environment;

public class StorageUtil {

    /*
     * Returns true if external storage is mounted
     */
    public static boolean isAvailable() {
        // Read-only storage counts as unavailable: only MEDIA_MOUNTED is accepted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
