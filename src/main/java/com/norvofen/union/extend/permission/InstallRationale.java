/*
 * Rationale for an AndPermission install-package request: it shows a dialog whose title, message
 * and button labels are string resources looked up by name. The positive button resumes the
 * request through executor.execute, and the negative button aborts it with executor.cancel.
 */
package com.norvofen.union.extend.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norvofen.union.extend.util.ResUtil;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.File;

/**
 * <p>Third party system confirmed the content of dialog box.</>
 */
public final class InstallRationale implements Rationale<File> {
    @Override
    public void showRationale(Context context, File data, final RequestExecutor executor) {
        // The dialog is not cancelable, so the back key or an outside touch cannot close it
        // without a choice being passed to the executor.
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(ResUtil.getStringWithContext("message_install_title_dialog",context))
                .setMessage(ResUtil.getStringWithContext("message_install_always_failed",context))
                .setPositiveButton(ResUtil.getStringWithContext("message_install_setting",context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(ResUtil.getStringWithContext("message_install_cancel",context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
