/*
 * Drives the push intent service with title and msg extras, then checks what follows: one
 * notification per push, a start of AlertActivity, and the alert's list, buttons and home-key
 * handling. Pushed messages are held in GetuiIntentService.dataList. The alert lists them newest
 * first, and its OK, row and close actions empty the list, while OK and a row also clear the
 * notifications. A push has to come before the alert is built, since an alert with nothing queued
 * finishes during setup.
 */
package com.solrolin.netgame.arpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.solrolin.netgame.arpg.main.AlertActivity;
import com.solrolin.netgame.arpg.main.GameActivity;
import com.solrolin.netgame.arpg.thirdparty.getui.GetuiIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** A pushed message, its notification and AlertActivity. */
public class PushAlertTest extends AppTest {

    /**
     * Sixty characters, so the list shows the first 55 followed by three dots.
     */
    private static final String LONG_MSG = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push server's part: hand a message to the registered intent service. */
    private Intent push(String title, String msg) {
        // The message travels only as the title and msg extras of the command's intent.
        Robolectric.buildService(GetuiIntentService.class).create()
                .withIntent(new Intent().putExtra("title", title).putExtra("msg", msg)).startCommand(0, 1);
        // The alert start is read from the application's shadow, where a start made by the service
        // is recorded.
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Two pushes give two notifications. The list shows the second push first, and OK opens the
     * game with NEW_TASK and CLEAR_TOP and clears both the notifications and the queued data.
     */
    @Test
    public void pushesAreListedNewestFirstAndOkOpensTheGame() {
        push("活动", LONG_MSG);
        Intent alert = push("维护", "今晚维护");
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(2, shadowOf(notifications()).size());

        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        ListView list = activity.findViewById(activity.getResources().getIdentifier("alert_lv", "id", activity.getPackageName()));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("ARPG", ((TextView) activity.findViewById(activity.getResources().getIdentifier("alertTitle", "id", activity.getPackageName()))).getText());
        Map<?, ?> newest = (Map<?, ?>) list.getAdapter().getItem(0);
        Map<?, ?> oldest = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("维护", newest.get("title"));
        assertEquals(LONG_MSG.substring(0, 55) + "...", oldest.get("msg"));
        // dataList index 0 holds the first and oldest push, shown as list row 1; its tick is shown
        // as hours and minutes.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(GetuiIntentService.dataList.get(0).tick)), oldest.get("time"));

        activity.findViewById(activity.getResources().getIdentifier("alert_ok_btn", "id", activity.getPackageName())).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, game.getFlags());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(GetuiIntentService.dataList.isEmpty());
    }

    /**
     * A row click acts like OK, while the close button only finishes: it leaves the notification
     * in place but still empties the queued data.
     */
    @Test
    public void aRowOpensTheGameTooAndCloseOnlyCloses() {
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, push("活动", "开服")).setup().get();
        ListView list = activity.findViewById(activity.getResources().getIdentifier("alert_lv", "id", activity.getPackageName()));
        list.performItemClick(null, 0, 0);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(notifications()).size());

        activity = Robolectric.buildActivity(AlertActivity.class, push("活动", "开服")).setup().get();
        activity.findViewById(activity.getResources().getIdentifier("alert_close_btn", "id", activity.getPackageName())).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, shadowOf(notifications()).size());
        assertTrue(GetuiIntentService.dataList.isEmpty());
    }

    /**
     * Home closes the alert only while it is resumed: a close-dialogs broadcast with another
     * reason, or with the home reason while paused, leaves it open.
     */
    @Test
    public void homeClosesTheAlertButRecentAppsOnlyWhileResumed() {
        ActivityController<AlertActivity> controller = Robolectric.buildActivity(AlertActivity.class, push("活动", "开服")).setup();
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "voiceinteraction"));
        idle();
        assertFalse(controller.get().isFinishing());
        controller.pause();
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertFalse(controller.get().isFinishing());
        controller.resume();
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Built without any queued message, the alert finishes during setup.
     */
    @Test
    public void anAlertWithNothingQueuedClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(AlertActivity.class).setup().get().isFinishing());
    }
}
