package com.norvofen.union.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;

public class MacTool {

    /**
     * The device version the last getMac call ran on.
     */
    public static String VersionInfo = "";

    /**
     * The Wi-Fi MAC address: read from the wlan0 interface, as Android 6 and later hide it from
     * WifiInfo, else from WifiInfo; "" when neither has one.
     */
    public static String getMac(Context context) throws Exception {
        VersionInfo = "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = nif.getHardwareAddress();
            if (nif.getName().equalsIgnoreCase("wlan0") && mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wifi.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }
}
