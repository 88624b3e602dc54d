/*
 * Forwards each Activity lifecycle, intent, result, permission, configuration, save-state and key
 * callback to the static NorvofenUnity methods, so a game Activity that extends this class gets
 * the SDK wired in by inheritance alone. Each override calls super first and then forwards. The
 * exceptions are onBackPressed and onKeyDown, which hand the event to NorvofenUnity entirely.
 * onResume is the only forward that passes the Activity itself.
 */
package com.norvofen.union;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The SDK's base Activity: it forwards each Activity callback to NorvofenUnity.
 */
public class GameMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must run before anything else, as Android requires; savedInstanceState is
        // null on a fresh start and holds the saved Bundle after a re-creation.
        NorvofenUnity.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NorvofenUnity.start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NorvofenUnity.restart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorvofenUnity.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorvofenUnity.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NorvofenUnity.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NorvofenUnity.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NorvofenUnity.newIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches NorvofenUnity, whatever its request code, so one host Activity can
        // serve the SDK's and the game's own requests alike.
        NorvofenUnity.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NorvofenUnity.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NorvofenUnity.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The platform decides what Back does (NorvofenAdapter.onBackPressed), so the Activity's own
     * finish is not called here.
     */
    @Override
    public void onBackPressed() {
        NorvofenUnity.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so the Activity's default key handling is skipped; the
        // return value tells Android whether the key was handled.
        return NorvofenUnity.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The SDK receives the same Bundle, so whatever it stores there comes back as
        // savedInstanceState in onCreate after a re-creation.
        super.onSaveInstanceState(outState);
        NorvofenUnity.onSaveInstanceState(outState);
    }
}
