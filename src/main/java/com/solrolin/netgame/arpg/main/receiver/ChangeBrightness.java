/*
 * Runnable that sets the current Unity activity's window brightness from the brightness field,
 * scaled from 0–255 to 0.0–1.0.
 */
package com.solrolin.netgame.arpg.main.receiver;

import android.app.Activity;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class ChangeBrightness implements Runnable{
	public int brightness;

	@Override
	public void run() {
		Activity activity = UnityPlayer.currentActivity;
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();  
        // For example, 128 gives about 0.502 and 255 gives 1.0.
        layoutParams.screenBrightness = brightness / 255.0f; //这里跟你手机的亮度匹配，除以255才是最好的。  
        activity.getWindow().setAttributes(layoutParams);
	}
}
