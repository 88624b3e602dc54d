package com.solrolin.netgame.arpg.util;

import android.net.wifi.WifiManager;

import com.solrolin.netgame.arpg.main.receiver.ConnectListener;

public class WifiSignalStrUtil {

    /**
     * The Wi-Fi signal as a level from 0 to 4, like the mobile signal level.
     */
    public static int getWifiSignalStr() {
        return WifiManager.calculateSignalLevel(ConnectListener.curWifiRssi, 5);
    }
}
