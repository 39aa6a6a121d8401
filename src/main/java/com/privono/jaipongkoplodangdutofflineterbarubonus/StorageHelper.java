/*
 * Tells callers whether external storage can be written right now by checking its mount state.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.os.Environment;

public final class StorageHelper {

    /**
     * True only while external storage is mounted for reading and writing ("mounted_ro" is not
     * enough).
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
