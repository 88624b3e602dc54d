/*
 * Tests the app's start: the Application publishing itself and sending init logs, the launcher
 * splash opening the game, and the game screen under granted, refused and denied-for-good
 * permissions. The game's main layout holds the UnityPlayer at child 0 and the splash ImageView at
 * child 1 while the splash shows, so the splash tests count its children to see when the splash is
 * gone. The last test checks which lifecycle calls reach the recording platform and which lines
 * reach the "Unity" log, each in order.
 */
package com.solrolin.netgame.arpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvofen.union.JumpActivity;
import com.norvofen.union.extend.util.UTDid;
import com.solrolin.netgame.arpg.main.GameActivity;
import com.solrolin.netgame.arpg.main.GameApplication;
import com.unity3d.player.UnityPlayer;

import com.norvofen.union.platform.NorvofenRecording;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

/** The app's start, its launcher and the game screen. */
public class GameStartTest extends AppTest {

    @Test
    public void applicationPublishesItselfAndSendsInitLogs() throws Exception {
        // GameApplication.instance must be the very Application that Robolectric created.
        assertSame(app(), GameApplication.instance);
        // InitLogBiz marks a pair sent only after the log server answered it.
        waitFor(() -> app().getSharedPreferences("init_log_file", Context.MODE_PRIVATE).getBoolean("1_1", false)
                && app().getSharedPreferences("init_log_file", Context.MODE_PRIVATE).getBoolean("1_2", false));
    }

    @Test
    public void launcherSplashOpensTheGameAndFinishes() {
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class).setup().get();
        // Nothing is started right after setup, so the game opens only after a delay.
        assertNull(shadowOf(jump).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time, the game screen has been started and the splash is
        // finishing.
        assertEquals(GameActivity.class.getName(), shadowOf(jump).getNextStartedActivity().getComponent().getClassName());
        assertTrue(jump.isFinishing());
    }

    @Test
    public void grantedStartPlacesThePlayerAndInitsTheSdk() throws Exception {
        GameActivity game = startGame();
        assertSame(game, UnityPlayer.currentActivity);
        // The uuid must differ from the value that dropSingletons resets it to, which shows UTDid
        // ran.
        assertNotEquals("0000000000000000000000", UTDid.getUuid());
        ViewGroup main = mainLayout(game);
        assertTrue(main.getChildAt(0) instanceof UnityPlayer);
        assertTrue(main.getChildAt(1) instanceof ImageView);
        // The player received the window focus change.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("windowFocusChanged true")));
    }

    @Test
    public void refusedPermissionsAreAskedAgainWithTheirReason() throws Exception {
        for (String p : DEFAULT_PERMISSIONS) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限申请", shadowOf(first).getTitle());
        assertTrue(shadowOf(first).getMessage().toString().contains("其中必需的权限"));
        // Refusing brings up a new dialog, which the next wait looks for.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        // Granted before the second dialog is answered, so cancelling it lets the start go on to
        // place the player.
        grant(DEFAULT_PERMISSIONS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> UnityPlayer.currentActivity == game);
    }

    @Test
    public void permissionsDeniedForGoodGoThroughTheSettingsPage() throws Exception {
        // Nothing is granted or flagged, so the start goes straight to the library's bridge
        // activity.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        ShadowActivity game = shadowOf(controller.get());
        waitFor(() -> game.peekNextStartedActivity() != null);
        assertEquals("com.yanzhenjie.permission.bridge.BridgeActivity", game.getNextStartedActivity().getComponent().getClassName());
        app().sendBroadcast(new Intent("com.yanzhenjie.permission.bridge"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This is the denied-for-good dialog; its positive button opens the settings page.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("以下权限已被拒绝"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> game.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = game.getNextStartedActivityForResult();
        // Settings is opened for a result with request code 12121.
        assertEquals(12121, settings.requestCode);
        grant(DEFAULT_PERMISSIONS);
        // The result is RESULT_CANCELED, but the permissions are granted by now, so the start
        // still goes on.
        game.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> UnityPlayer.currentActivity == controller.get());
    }

    @Test
    public void logosShowThenTheSplashGoesOnceTheyEndAndHideSplashWasCalled() throws Exception {
        GameActivity game = startGame();
        ImageView splash = (ImageView) mainLayout(game).getChildAt(1);
        // Waits until the splash image has a loaded bitmap.
        waitFor(() -> splash.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) splash.getDrawable()).getBitmap() != null);
        game.hideSplash();
        idle();
        // Right after hideSplash both children are still there, because the logos have not ended
        // yet.
        assertEquals(2, mainLayout(game).getChildCount());
        // The logo's 1000 ms end the logos.
        waitFor(() -> mainLayout(game).getChildCount() == 1);
    }

    @Test
    public void logosEndingAloneKeepTheSplash() throws Exception {
        GameActivity game = startGame();
        // Both real time and looper time are moved past the logo's end, yet without hideSplash the
        // splash stays.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, mainLayout(game).getChildCount());
        game.hideSplash();
        idle();
        assertEquals(1, mainLayout(game).getChildCount());
    }

    @Test
    public void splashGoesAfterFifteenSecondsWithoutHideSplash() throws Exception {
        GameActivity game = startGame();
        // Fourteen seconds of looper time keep the splash, and the fifteenth second removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(2, mainLayout(game).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, mainLayout(game).getChildCount());
    }

    @Test
    public void lifecycleReachesThePlatformAndInputReachesThePlayer() throws Exception {
        setConfig("access_platform", "recording");
        NorvofenRecording.calls.clear();
        grant(DEFAULT_PERMISSIONS);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        // Waits until an init result with code 100 has reached the engine.
        waitFor(() -> unityGot("\"code\":100"));
        // Before the splash is hidden, onKeyDown returns false.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        game.hideSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Cleared so the later comparison sees only the "Unity" lines from here on.
        ShadowLog.reset();

        controller.pause();
        // The battery receiver is unregistered on pause and registered again on resume, together
        // with the connectivity receiver.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        controller.stop().restart().resume();
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        controller.newIntent(new Intent("push"));
        assertEquals("push", game.getIntent().getAction());
        shadowOf(game).callOnActivityResult(9, Activity.RESULT_OK, null);
        game.onRequestPermissionsResult(7, new String[0], new int[0]);
        game.onConfigurationChanged(new Configuration());
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        game.onLowMemory();
        controller.pause().stop().destroy();
        // The expected list has no "configuration" entry, so this screen's onConfigurationChanged
        // does not reach the platform.
        assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "newIntent",
                "result 9", "permissions 7", "pause", "stop", "destroy"), NorvofenRecording.calls);
        // injectEvent lines carry event details, so they are reduced to one word; the key press
        // and the touch give the two entries, and destroy ends with "quit".
        assertEquals(Arrays.asList("pause", "resume", "configurationChanged 0", "injectEvent", "injectEvent",
                "lowMemory", "pause", "quit"), ShadowLog.getLogsForTag("Unity").stream()
                .map(l -> l.msg.replaceAll("^injectEvent .*", "injectEvent")).collect(Collectors.toList()));
    }

    static ViewGroup mainLayout(Activity activity) {
        // The main layout is the first child of the content frame.
        return (ViewGroup) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
