/*
 * Rationale for the default-permission request: a non-cancelable dialog that lists the requested
 * permissions, then adds a note naming those that PermissionUtil marks as necessary, then the
 * optional extra tip. Its buttons resume or cancel the request. It reads the necessary list from
 * the PermissionUtil singleton, so PermissionUtil.init must have run first.
 */
package com.norvofen.union.extend.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.norvofen.union.extend.util.ResUtil;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Tell the user the reason you need some permissions.</>
 */
public final class RuntimeNecessaryRationale implements Rationale<List<String>> {

    // temporary join the notice.
    private String extTip = null;

    public RuntimeNecessaryRationale() {
    }

    public RuntimeNecessaryRationale(String extTip) {
        this.extTip = extTip;
    }

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {

        // Human-readable names, one per line, fill the placeholder of the base rationale text.
        List<String> permissionNames = Permission.transformText(context, permissions);
        String message = ResUtil.getStringWithContext("message_permission_rationale", context, TextUtils.join("\n", permissionNames));

        List<String> permissionNamesNecessary = new ArrayList<>();
        // Example with the fallback lists: a request for READ_PHONE_STATE and
        // WRITE_EXTERNAL_STORAGE gives a note that names only storage write, joined by commas.
        for (String mPermission : PermissionUtil.getInstance().getNecessaryRequestPermission()) {

            if (permissions.contains(mPermission)) {
                permissionNamesNecessary.add(mPermission);
            }
        }
        if (permissionNamesNecessary.size() > 0) {
            message = message + ResUtil.getStringWithContext("message_permission_necessary_miss", context, TextUtils.join(",", Permission.transformText(context, permissionNamesNecessary)));
        }

        // The extra tip is appended last, after the necessary note.
        if (null != extTip) {
            message += extTip;
        }

        // The dialog is not cancelable, so only the two buttons close it, and each one passes a
        // choice to the executor.
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(ResUtil.getStringWithContext("message_permission_title_dialog", context))
                .setMessage(message)
                .setPositiveButton(ResUtil.getStringWithContext("message_permission_resume", context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(ResUtil.getStringWithContext("message_permission_cancel", context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
