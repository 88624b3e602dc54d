/*
 * Checks whether the current app holds a permission.
 */
package com.norvofen.union.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class SystemUtil {

    /**
     * True when this app holds the permission.
     */
    public static boolean checkPermission(Context context, String permission) {
        // Uses this process's own pid and uid, so the answer is never about a calling app.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
