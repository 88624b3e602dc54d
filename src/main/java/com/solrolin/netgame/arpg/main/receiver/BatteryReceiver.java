package com.solrolin.netgame.arpg.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {

	/**
	 * Battery level in percent from the last ACTION_BATTERY_CHANGED; 0 until the first one.
	 */
	public static int curBattery = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (level >= 0 && scale > 0) {
			curBattery = level * 100 / scale;
		}
	}
}
