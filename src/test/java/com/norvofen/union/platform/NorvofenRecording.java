/*
 * A demo platform that logs each Activity callback reaching it as a short word in a static list,
 * so tests can compare the exact order in which the host forwards them. Its extension call answers
 * right away, using the api name as the result code.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.norvofen.union.common.DefaultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The demo platform, noting each Activity callback that reaches it, and answering an extension
 * with the step code named by the call; loaded by NorvofenAdapter.create when a test sets
 * access_platform to "recording".
 */
public class NorvofenRecording extends NorvofenDemo {

    /**
     * Static, so it is shared across instances and across tests; tests clear it before they start
     * recording.
     */
    public static final List<String> calls = new ArrayList<String>();

    @Override public void onCreate(Bundle savedInstanceState) { calls.add("create"); }
    @Override public void onStart() { calls.add("start"); }
    @Override public void onRestart() { calls.add("restart"); }
    @Override public void onResume(Activity act) { calls.add("resume"); }
    @Override public void onPause() { calls.add("pause"); }
    @Override public void onStop() { calls.add("stop"); }
    @Override public void onDestroy() { calls.add("destroy"); }
    @Override public void onNewIntent(Intent intent) { calls.add("newIntent"); }
    /**
     * The request code is kept so a test can match it against the one it passed in.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("permissions " + requestCode); }
    @Override public void onConfigurationChanged(Configuration newConfig) { calls.add("configuration"); }
    @Override public void onBackPressed() { calls.add("back"); }
    @Override public void onSaveInstanceState(Bundle outState) { calls.add("save"); }

    @Override
    protected void extension(String apiName, String params, DefaultCallback callback) {
        // apiName is parsed as the callback's code, and Integer.parseInt throws
        // NumberFormatException when it is not a number; the code's text and the params are passed
        // back as well.
        callback.onCallback(Integer.parseInt(apiName), "ext " + apiName, params);
    }
}
