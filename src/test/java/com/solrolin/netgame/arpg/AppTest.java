/*
 * Shared base for the app tests, run by AppTestRunner. It offers steps to grant permissions, run
 * the main looper, wait for a condition, answer the demo login, read what reached the engine
 * through the "Unity" log tag, and change one SDK setting. waitFor is the loop most tests rely on:
 * it advances the looper and dispatches plugin messages together. After each test, dropSingletons
 * puts changed settings back and resets static fields by reflection, so the next test starts from
 * fresh state.
 */
package com.solrolin.netgame.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norvofen.union.Norvofen;
import com.norvofen.union.NorvofenUnity;
import com.norvofen.union.biz.InitLogBiz;
import com.norvofen.union.extend.permission.PermissionUtil;
import com.norvofen.union.extend.util.UTDid;
import com.norvofen.union.permission.PermissionTool;
import com.norvofen.union.util.PropertyUtil;
import com.solrolin.netgame.arpg.main.GameActivity;
import com.solrolin.netgame.arpg.plugin.PluginMsg;
import com.solrolin.netgame.arpg.plugin.UnityPlugin;
import com.solrolin.netgame.arpg.thirdparty.getui.GetuiIntentService;
import com.solrolin.netgame.arpg.thirdparty.netsdk.NetSDK;
import com.solrolin.netgame.arpg.thirdparty.webview.LiteWebView;
import com.solrolin.netgame.arpg.util.CommonUtil;
import com.solrolin.netgame.arpg.util.IL2CppHook;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Shared test steps: the app's process-wide singletons are dropped after each test, as a new
 * process would start without them.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    /**
     * The three permissions the start asks for; tests grant them or flag them together.
     */
    protected static final String[] DEFAULT_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns whatever StubServer.startAsProxy gives; AppTestRunner's constructor makes the same
     * call.
     */
    protected StubServer server() throws Exception {
        return StubServer.startAsProxy();
    }

    protected void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /**
     * Runs only the tasks due now without moving the looper clock; delayed tasks need idleFor.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the game screen with the default permissions granted, until its player is placed. */
    protected GameActivity startGame() throws Exception {
        // All three are granted first, so no permission dialog holds up the start.
        grant(DEFAULT_PERMISSIONS);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The player is placed once UnityPlayer.currentActivity points at this screen.
        waitFor(() -> UnityPlayer.currentActivity == game);
        return game;
    }

    /**
     * Runs the main looper, its clock kept with real time, and dispatches the plugin's messages as
     * the engine's frames would, until done holds.
     */
    protected void waitFor(Callable<Boolean> done) throws Exception {
        // Uses a limit of ten seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass advances 20 ms of looper time and then sleeps 20 ms of real time, so the
            // looper clock keeps roughly with the wall clock while other threads finish their
            // work; the sleeps alone cap a run at 500 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Dispatched on every pass, so messages queued for the engine are handled before done
            // is checked.
            UnityPlugin.dispatchMessage();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Answers the demo platform's login dialog as a player would. */
    protected static void answerLogin(String userName) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户登录：", shadowOf(dialog).getTitle());
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(userName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    protected void waitForDialog(String title) throws Exception {
        // String.valueOf turns a missing title into "null", so it never matches a real title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    /** What reached the engine, one "obj method message" line per UnitySendMessage. */
    protected static List<String> unityMessages() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Other log lines under the "Unity" tag are skipped, and the prefix is cut off
            // matching lines.
            if (item.msg.startsWith("UnitySendMessage ")) {
                lines.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return lines;
    }

    protected static boolean unityGot(String part) {
        for (String line : unityMessages()) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the first old value of each changed key, or "" when the key was absent, for
     * dropSingletons to restore.
     */
    private final Properties changedConfig = new Properties();

    /** Changes one SDK setting for this test, as another settings file would. */
    protected void setConfig(String key, String value) {
        // The static Properties that PropertyUtil holds, changed in place.
        Properties config = ReflectionHelpers.getStaticField(PropertyUtil.class, "config");
        // Only the first change to a key saves the old value, so two setConfig calls for one key
        // still restore the value from before the test.
        if (!changedConfig.containsKey(key)) {
            changedConfig.setProperty(key, config.getProperty(key, ""));
        }
        config.setProperty(key, value);
    }

    @After
    public void dropSingletons() {
        Properties config = ReflectionHelpers.getStaticField(PropertyUtil.class, "config");
        // putAll writes the saved values back, so a key that was absent before comes back as ""
        // instead of being removed.
        config.putAll(changedConfig);
        // Each row gives the class, the static field, and the value to set it back to.
        Object[][] statics = {
                {PermissionUtil.class, "instance", null},
                {PermissionTool.class, "pending", null},
                {InitLogBiz.class, "instance", null},
                {NetSDK.class, "instance", null},
                {Norvofen.class, "mInstance", null},
                {Norvofen.class, "defaultUuid", ""},
                {NorvofenUnity.class, "mAdapter", null},
                {NorvofenUnity.class, "mAppContext", null},
                {NorvofenUnity.class, "activityInstance", null},
                {PluginMsg.class, "instance", null},
                {LiteWebView.class, "instance", null},
                {UTDid.class, "hadInit", false},
                {UTDid.class, "joy_uuid", "0000000000000000000000"},
                {UTDid.class, "logFile", null},
                {IL2CppHook.class, "ctx", null},
                {CommonUtil.class, "appDataDir", null},
                {UnityPlayer.class, "currentActivity", null},
        };
        for (Object[] s : statics) {
            ReflectionHelpers.setStaticField((Class<?>) s[0], (String) s[1], s[2]);
        }
        // This static list is emptied instead of being replaced.
        GetuiIntentService.dataList.clear();
    }
}
