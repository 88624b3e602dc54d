package com.norvofen.union.common;

/**
 * Result of one platform step: a step code, its text and the step's data, if any.
 */
public interface DefaultCallback {

    void onCallback(int code, String info, Object userdata);
}
