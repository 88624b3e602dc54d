package com.norvofen.union.permission;

import android.app.Activity;
import android.content.Intent;

import com.norvofen.union.extend.permission.PermissionUtil;

/**
 * The SDK init's overlay permission request, made through PermissionUtil. Its answer does not
 * hold up the init.
 */
public class FloatTool {

    public static void RequestOverlayPermission(Activity act) {
        PermissionUtil.getInstance().init(act);
        PermissionUtil.getInstance().askForOverlay(null, null, null);
    }

    /**
     * AndPermission answers the overlay request through its own bridge Activity; the host's
     * results go to PermissionUtil, which acts only on the return from its settings page.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity act) {
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
