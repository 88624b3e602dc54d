package com.fxlib.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Replacement for the fxlib helper library's FAApk (not served by any registry): the UI-thread
 * check and a Handler on the main looper.
 */
public class FAApk {

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
