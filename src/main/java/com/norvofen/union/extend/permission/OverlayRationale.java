/*
 * Rationale for an AndPermission overlay request: a non-cancelable dialog with a resource title
 * and resource button labels. Its positive button resumes the request through the executor, and
 * its negative button cancels it.
 */
package com.norvofen.union.extend.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norvofen.union.extend.util.ResUtil;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

/**
 * <p>Third party system confirmed the content of dialog box.</>
 */
public final class OverlayRationale implements Rationale<Void> {

    /**
     * Message text of the dialog, taken from the constructor argument.
     */
    private String tip = "";

    public OverlayRationale(String tip) {
        this.tip = tip;
    }

    @Override
    public void showRationale(Context context, Void data, final RequestExecutor executor) {
        // Only a null tip is replaced by the resource message, and the replacement is stored in
        // the field, so later calls on the same object reuse it.
        if(null == tip){
            tip = ResUtil.getStringWithContext("message_overlay_always_failed", context);
        }
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(ResUtil.getStringWithContext("message_overlay_title_dialog",context))
                .setMessage(tip)
                .setPositiveButton(ResUtil.getStringWithContext("message_overlay_setting",context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(ResUtil.getStringWithContext("message_overlay_cancel",context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
