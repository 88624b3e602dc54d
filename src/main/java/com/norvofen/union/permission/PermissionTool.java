package com.norvofen.union.permission;

import android.app.Activity;
import android.content.Intent;

import com.fxlib.util.FAApk;
import com.norvofen.union.extend.permission.PermissionUtil;
import com.yanzhenjie.permission.Action;

import java.util.List;

/**
 * The SDK init's runtime permission request, made through PermissionUtil's default permissions.
 * Success runs once they are granted; a denial asks again after 200 ms, as GameActivity does.
 */
public class PermissionTool {

    public interface PermissionCallBack {
        void Success();
    }

    private static PermissionCallBack pending = null;

    public static void Request(final Activity act, PermissionCallBack callBack) {
        pending = callBack;
        PermissionUtil.getInstance().init(act);
        ask();
    }

    private static void ask() {
        PermissionUtil.getInstance().askForDefaultPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                success();
            }
        }, new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                FAApk.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pending != null) {
                            ask();
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Runs the pending Success once; later grants of the same request do nothing.
     */
    private static void success() {
        PermissionCallBack callBack = pending;
        pending = null;
        if (callBack != null) {
            callBack.Success();
        }
    }

    /**
     * The return from the system settings page ends in PermissionUtil's granted or denied answer.
     */
    public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A result that leaves the necessary permissions held completes the pending request.
     */
    public static void onRequestPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
        if (pending != null && PermissionUtil.getInstance().judgmentPermission(PermissionUtil.getInstance().getNecessaryRequestPermission())) {
            success();
        }
    }
}
