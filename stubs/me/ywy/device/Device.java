package me.ywy.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Replacement for the me.ywy device-id library (not served by any registry): the device's own id,
 * its Android ID, or its build fingerprint where the device has none.
 */
public class Device {

    public static String getUtdid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.length() == 0) {
            return Build.FINGERPRINT;
        }
        return androidId;
    }
}
