package com.bytedance.ttgame.downloader.ttnet;

import android.content.Context;

/**
 * The engine does its HTTP through libcurl inside libdownloader_jni, which sets itself up in
 * globalInit; the Java side only records that the network stack was asked for.
 */
public class TTNetInitHelper {
    private static volatile boolean sInited;

    public static synchronized void initTTNet(Context context) {
        sInited = true;
    }

    public static boolean isInited() {
        return sInited;
    }
}
