package com.norvofen.union.util;

/**
 * Answer to a ShowActivity dialog: true for its button, false when it was cancelled.
 */
public interface OnDialogClickListener {

    void onClick(boolean isPositive);
}
