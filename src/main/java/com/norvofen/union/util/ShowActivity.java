/*
 * Builds a one-button AlertDialog and reports the user's single answer to one
 * OnDialogClickListener.
 */
package com.norvofen.union.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ShowActivity {

    /**
     * Shows a one-button alert on the UI thread, so any thread may call this.
     */
    public static void showAlert(final Activity act, final String title, final String message, final String button,
                                 final boolean cancelable, final OnDialogClickListener listener) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so from another thread
        // showAlert returns before the dialog exists.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(act)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClick(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Only a cancelable dialog can be cancelled, for example by Back.
                                // The button dismisses without cancelling, so the listener hears
                                // one answer per dialog.
                                listener.onClick(false);
                            }
                        })
                        .show();
            }
        });
    }
}
