/*
 * Started once per pushed message. Each start records the message, notifies, opens the alert
 * screen and then stops itself for that start.
 */
package com.solrolin.netgame.arpg.thirdparty.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solrolin.netgame.arpg.main.AlertActivity;
import com.solrolin.netgame.arpg.main.GameActivity;
import com.solrolin.netgame.arpg.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the messages the push service hands on (extras "title" and "msg"): each is kept in
 * dataList, posted as a notification under its notifyId, and shown in AlertActivity.
 */
public class GetuiIntentService extends Service {

    /**
     * Grows by one entry per message and is never trimmed here.
     */
    public static List<PushData> dataList = new ArrayList<PushData>();

    /**
     * Starts at 1 and rises by one per message, so notifications from one process run do not
     * replace each other; it starts over when the process restarts.
     */
    private static int nextNotifyId = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent or one without "msg" is ignored, but the service still stops.
        if (intent != null && intent.hasExtra("msg")) {
            PushData data = new PushData();
            data.notifyId = nextNotifyId++;
            data.title = intent.getStringExtra("title");
            data.msg = intent.getStringExtra("msg");
            data.tick = System.currentTimeMillis();
            dataList.add(data);

            NotificationUtil.showNotification(this, data.notifyId, data.title, data.msg, new Intent(this, GameActivity.class));

            Intent alert = new Intent(this, AlertActivity.class);
            // A Service has no task of its own, so starting an Activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alert);
        }
        // stopSelf(startId) stops the service only if this is the latest start, so messages that
        // arrive meanwhile are still handled; START_NOT_STICKY means a killed service is not
        // restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
