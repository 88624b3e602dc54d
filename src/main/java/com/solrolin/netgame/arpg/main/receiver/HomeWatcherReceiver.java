/*
 * startWatch and stopWatch register and remove this receiver on the Context given to the
 * constructor. onReceive turns each broadcast's reason into one listener call, and ignores other
 * reasons, a missing reason or an unset listener.
 */
package com.solrolin.netgame.arpg.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the system-dialogs-closed broadcast and tells a Home press from the recent-apps press
 * (a long Home press) by its reason.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private final Context mContext;
	private OnHomePressedListener mListener;

	public HomeWatcherReceiver(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	/**
	 * Pair each startWatch with one stopWatch on the same Context; stopWatch with no prior
	 * registration makes unregisterReceiver throw IllegalArgumentException.
	 */
	public void startWatch() {
		mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	public void stopWatch() {
		mContext.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
		// The listener may be set before or after startWatch; broadcasts that arrive while it is
		// null are dropped.
		if (mListener == null || reason == null) {
			return;
		}
		if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
			mListener.onHomePressed();
		} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
			mListener.onHomeLongPressed();
		}
	}
}
