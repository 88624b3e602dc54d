package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Getui push SDK, whose service is not rebuilt here: initialize starts the app's
 * push service and registerPushIntentService notes the service that messages go to. Handing a
 * pushed message to that service is the push server's part, done by a run or a test.
 */
public class PushManager {

    private static final String TAG = "Getui";

    private static PushManager instance;

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context, Class pushService) {
        Log.i(TAG, "initialize " + pushService.getName());
        context.startService(new Intent(context, pushService));
    }

    public void registerPushIntentService(Context context, Class intentService) {
        Log.i(TAG, "registerPushIntentService " + intentService.getName());
    }
}
