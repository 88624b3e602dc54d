package com.solrolin.netgame.arpg.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ConnectListener extends BroadcastReceiver {

	/**
	 * Wi-Fi signal in dBm, read on each connectivity change; the lowest reportable value until
	 * the first one. WifiSignalStrUtil turns it into a level.
	 */
	public static int curWifiRssi = -127;

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null) {
			curWifiRssi = info.getRssi();
		}
	}
}
