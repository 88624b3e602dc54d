package com.tygrm.sdk.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the channel SDK's splash screen, which is not rebuilt here: a plain dark screen
 * that ends after one second by calling splashFinish.
 */
public abstract class TYRSplashActivity extends Activity {

    private static final long SPLASH_MILLIS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View splash = new View(this);
        splash.setBackgroundColor(Color.DKGRAY);
        setContentView(splash);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                splashFinish();
            }
        }, SPLASH_MILLIS);
    }

    public abstract void splashFinish();
}
