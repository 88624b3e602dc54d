/*
 * Phone state listener that stores the latest GSM signal strength in a static field shared by all
 * instances. The field stays 0 until the first callback.
 */
package com.solrolin.netgame.arpg.main.receiver;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public class GsmSignalStrListener extends PhoneStateListener {

	public static int curSignalStr = 0;
	
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		
		curSignalStr = signalStrength.getGsmSignalStrength();
	}
}
