/*
 * Application subclass that publishes itself through the static instance only in the process whose
 * name equals the package name, and clears it on termination there. In any other process, instance
 * stays null. Multidex support is installed once the base context is attached.
 */
package com.solrolin.netgame.arpg.main;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.support.multidex.MultiDex;

import com.norvofen.union.NorvofenApplication;

import java.util.Iterator;
import java.util.List;

public class GameApplication extends NorvofenApplication {

    private boolean isMainProcess = false;
    /**
     * Returns false when no running process matches this pid.
     */
    private boolean isMainProcess() {
        String processName = getCurrentProcessName(this, Process.myPid());
        if(processName != null) {
            return processName.equals(getPackageName());
        }
        return false;
    }

    /**
     * Scans the running app processes for the given pid and returns its name, or null if none
     * matches.
     */
    private String getCurrentProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iter = runningAppProcesses.iterator();
        while(iter.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iter.next();
            if(info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
    public static GameApplication instance;

    @Override
    public void onCreate() {
        // Set before super.onCreate, so instance is already available while the base class
        // initializes.
        isMainProcess = isMainProcess();
        if(isMainProcess) {
            instance = this;
        }
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must follow super.attachBaseContext because it needs the attached context.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        if(isMainProcess) {
            instance = null;
        }
        super.onTerminate();
    }

}
