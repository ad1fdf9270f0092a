package com.bytedance.ttgame.downloader.ttnet;

import android.content.Context;

/**
 * The engine does its HTTP through libcurl inside libdownloader_jni, which sets itself up in
 * globalInit, so there is no other network stack to start.
 */
public class TTNetInitHelper {
    public static void initTTNet(Context context) {
    }
}
