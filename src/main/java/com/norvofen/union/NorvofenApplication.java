/*
 * Application base that ignores a repeated onCreate call on the same instance and writes init log
 * markers "1" and "2" around onCreate_child, an empty hook for subclasses.
 */
package com.norvofen.union;

import android.app.Application;

public class NorvofenApplication extends Application {

    boolean Application_isCreated = false;

    @Override
    public void onCreate() {

        if (Application_isCreated) return;
        Application_isCreated = true;

        super.onCreate();

        NorvofenUnity.addInitLog(getApplicationContext(), "1");
        onCreate_child();
        NorvofenUnity.addInitLog(getApplicationContext(), "2");
    }

    public void onCreate_child() {
    }
}
