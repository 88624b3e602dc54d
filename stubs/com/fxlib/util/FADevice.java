package com.fxlib.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Replacement for the fxlib helper library's FADevice (not served by any registry): a device UUID
 * named from the device's own ids, so one device always gives the same value.
 */
public class FADevice {

    public static String getUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String name = androidId + "_" + Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(name.getBytes()).toString();
    }
}
