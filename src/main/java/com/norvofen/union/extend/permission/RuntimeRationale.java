/*
 * Rationale for runtime permission requests: a non-cancelable dialog whose message lists the
 * requested permissions by readable name, one per line, followed by an optional extra tip. Its
 * buttons resume the request through the executor or cancel it.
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

import java.util.List;

/**
 * <p>Tell the user the reason you need some permissions.</>
 */
public final class RuntimeRationale implements Rationale<List<String>> {

    // temporary join the notice.
    private String extTip = null;

    public RuntimeRationale() {
    }
    /**
     * The tip is appended as is to the end of the rationale message; the no-argument constructor
     * leaves it null, so nothing is appended.
     */
    public RuntimeRationale(String extTip) {
        this.extTip = extTip;
    }

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {

        List<String> permissionNames = Permission.transformText(context, permissions);
        String message = ResUtil.getStringWithContext("message_permission_rationale",context, TextUtils.join("\n", permissionNames));
        if (null != extTip) {
            message += extTip;
        }

        // The title and button labels come from the same string resources as
        // RuntimeNecessaryRationale, so the two dialogs look alike.
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(ResUtil.getStringWithContext("message_permission_title_dialog",context))
                .setMessage(message)
                .setPositiveButton(ResUtil.getStringWithContext("message_permission_resume",context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(ResUtil.getStringWithContext("message_permission_cancel",context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
