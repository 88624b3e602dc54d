/*
 * Tests PermissionUtil's default permission request and the demo screen that runs the SDK init.
 * Each run is shaped by which permissions are already granted and which ones the package manager
 * flags as needing a rationale. askDefault records every granted or denied callback as a string in
 * answers, and the tests wait for that list to fill through waitFor, which also runs the main
 * looper. Dialogs are always answered through ShadowAlertDialog's latest dialog, so each click
 * must come after the dialog it targets has been shown. Whether the SDK is ready is read by
 * reflection from NorvofenUnity's adapter.
 */
package com.norvofen.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvofen.union.demo.CoreTestActivity;
import com.norvofen.union.extend.permission.PermissionUtil;
import com.norvofen.union.platform.NorvofenRecording;
import com.solrolin.netgame.arpg.AppTest;
import com.yanzhenjie.permission.Action;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PermissionUtil and the SDK init's permission tools, and the SDK demo screen. */
public class PermissionTest extends AppTest {

    /**
     * Filled only by askDefault's callbacks, one "granted [...]" or "denied [...]" entry per call,
     * using the list's own toString; JUnit makes a new test instance for each test, so it starts
     * empty.
     */
    private final List<String> answers = new ArrayList<String>();
    /**
     * The bare Activity that PermissionUtil is bound to; a test reads the activities it starts to
     * see the library's bridge activity launched.
     */
    private Activity act;

    /**
     * Builds a plain Activity, binds PermissionUtil's singleton to it, and then asks for the
     * default permissions. Both callbacks only record, and the result arrives later through the
     * looper, so callers must wait on answers rather than read it at once.
     */
    private void askDefault() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtil.getInstance().init(act);
        PermissionUtil.getInstance().askForDefaultPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                answers.add("granted " + data);
            }
        }, new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                answers.add("denied " + data);
            }
        });
    }

    /**
     * Flags each given permission as one that needs a rationale; without this flag, a refused
     * permission takes the denied-for-good path that
     * storageDeniedForGoodAndSettingsDeclinedIsADenial goes through.
     */
    private void rationaleFor(String... permissions) {
        for (String p : permissions) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
    }

    /**
     * Needs an AlertDialog to have been shown already; it acts on whichever one is latest.
     */
    private static void cancelLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void refusingOnlyPhoneStateStillCountsAsGranted() throws Exception {
        // Only READ_PHONE_STATE is left ungranted, so it is the one permission refused.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rationaleFor(Manifest.permission.READ_PHONE_STATE);
        askDefault();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The phrase that marks required permissions must be missing, because phone state on its
        // own does not trigger it.
        assertFalse(message, message.contains("其中必需的权限"));
        cancelLatestDialog();
        waitFor(() -> !answers.isEmpty());
        // Cancelling still lands in the granted callback, and that callback lists the refused
        // permission.
        assertEquals(Arrays.asList("granted [android.permission.READ_PHONE_STATE]"), answers);
    }

    @Test
    public void refusingStorageIsADenial() throws Exception {
        // All three permissions are refused with a rationale; storage is among them, so the
        // message names required permissions.
        rationaleFor(DEFAULT_PERMISSIONS);
        askDefault();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("其中必需的权限"));
        cancelLatestDialog();
        waitFor(() -> !answers.isEmpty());
        // Only the start of the denied list is checked, so its later entries may vary.
        assertTrue(answers.get(0), answers.get(0).startsWith("denied [android.permission.READ_EXTERNAL_STORAGE"));
    }

    @Test
    public void storageDeniedForGoodAndSettingsDeclinedIsADenial() throws Exception {
        // Nothing is granted or flagged, so the library starts its bridge activity instead of
        // showing a dialog.
        askDefault();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        // The bridge's broadcast is sent by hand, as the bridge activity would send it when it
        // finishes.
        app().sendBroadcast(new Intent("com.yanzhenjie.permission.bridge"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // This is the settings prompt; its negative button must lead to exactly one denial.
        assertEquals("取消", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        cancelLatestDialog();
        // A single idle is enough here, because the assertions that follow depend on the callback
        // having already run from pending looper work.
        idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).startsWith("denied ["));
    }

    @Test
    public void sdkInitWaitsForThePermissionsAndAsksAgain() throws Exception {
        rationaleFor(DEFAULT_PERMISSIONS);
        // Building the demo screen starts the SDK init, which asks for the default permissions and
        // shows the rationale dialog.
        CoreTestActivity demo = Robolectric.buildActivity(CoreTestActivity.class).setup().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        cancelLatestDialog();
        // Refusing leads to a fresh dialog, so the wait ends only once a dialog other than the
        // first is the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        loginButton(demo).performClick();
        idle();
        // While the permissions are still missing, the init is held, so pressing login must not
        // open the login dialog.
        assertFalse("用户登录：".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The Activity's permission result reaches PermissionTool through GameMainActivity.
        grant(DEFAULT_PERMISSIONS);
        // A new int[3] holds three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so all three
        // results report granted.
        demo.onRequestPermissionsResult(1, DEFAULT_PERMISSIONS, new int[3]);
        waitFor(() -> sdkInited());
        loginButton(demo).performClick();
        idle();
        // Once the init has completed, the same button opens the login dialog.
        assertEquals("用户登录：", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void overlayIsAskedWithoutHoldingTheInit() throws Exception {
        // Changed for this test only; dropSingletons puts the old value back.
        setConfig("RequestFloatPermission", "true");
        grant(DEFAULT_PERMISSIONS);
        CoreTestActivity demo = Robolectric.buildActivity(CoreTestActivity.class).setup().get();
        waitFor(() -> sdkInited());
        // The whole list of shown dialogs is searched instead of only the latest one, so the check
        // still passes if other dialogs appear after the overlay prompt.
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "悬浮窗权限".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                && "需要显示在其他应用上层的权限，请在设置中开启".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void demoScreenButtonsAndItsActivityCallbacks() throws Exception {
        // Makes the SDK load NorvofenRecording, whose static call list is cleared because it
        // outlives earlier tests.
        setConfig("access_platform", "recording");
        NorvofenRecording.calls.clear();
        grant(DEFAULT_PERMISSIONS);
        ActivityController<CoreTestActivity> controller = Robolectric.buildActivity(CoreTestActivity.class).setup();
        CoreTestActivity demo = controller.get();
        waitFor(() -> sdkInited());
        // The button row is the login button's parent, and the labels are checked in their child
        // order.
        LinearLayout buttons = (LinearLayout) loginButton(demo).getParent();
        assertEquals(Arrays.asList("登录", "计费", "333333333", "退出"), Arrays.asList(buttonText(buttons, 0),
                buttonText(buttons, 1), buttonText(buttons, 2), buttonText(buttons, 3)));

        loginButton(demo).performClick();
        idle();
        answerLogin("admin7");
        // Login has finished once the adapter's mLtUserId is set.
        waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getStaticField(NorvofenUnity.class, "mAdapter"), "mLtUserId") != null);
        buttons.getChildAt(1).performClick();
        waitForDialog("确认支付：");

        // Seven presses of the third button; the test then waits for the init log flag 1_7 and
        // checks that the toast has not appeared yet, and the eighth press shows it.
        for (int i = 0; i < 7; i++) {
            buttons.getChildAt(2).performClick();
        }
        waitFor(() -> app().getSharedPreferences("init_log_file", 0).getBoolean("1_7", false));
        assertNotEquals("呵呵哒", ShadowToast.getTextOfLatestToast());
        buttons.getChildAt(2).performClick();
        idle();
        assertEquals("呵呵哒", ShadowToast.getTextOfLatestToast());
        buttons.getChildAt(3).performClick();
        idle();
        assertEquals("选择退出结果：", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Cleared so that only the callbacks from here on are compared.
        NorvofenRecording.calls.clear();
        // onKeyDown with BACK and onBackPressed each add "back", which is why the expected list
        // holds it twice.
        demo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        demo.onBackPressed();
        // restart is followed by Android's own start and resume, giving "restart", "start",
        // "resume".
        controller.pause().stop().restart().resume().newIntent(new Intent());
        shadowOf(demo).callOnActivityResult(3, Activity.RESULT_OK, null);
        demo.onRequestPermissionsResult(4, new String[0], new int[0]);
        demo.onConfigurationChanged(demo.getResources().getConfiguration());
        // Saving state between pause and stop adds "save" in that position.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop().destroy();
        assertEquals(Arrays.asList("back", "back", "pause", "stop", "restart", "start", "resume", "newIntent", "result 3",
                "permissions 4", "configuration", "pause", "save", "stop", "destroy"), NorvofenRecording.calls);
    }

    /** The demo platform's own init has run for NorvofenUnity. */
    private static boolean sdkInited() {
        // Stays false while NorvofenUnity has no adapter, and otherwise depends on the adapter's
        // isInitSuccess flag.
        Object adapter = ReflectionHelpers.getStaticField(NorvofenUnity.class, "mAdapter");
        return adapter != null && (Boolean) ReflectionHelpers.getField(adapter, "isInitSuccess");
    }

    private static Button loginButton(Activity demo) {
        // The login button is the first child of the first view under the content frame, so this
        // depends on the demo layout's order.
        return (Button) ((LinearLayout) ((android.view.ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static String buttonText(LinearLayout buttons, int index) {
        return ((Button) buttons.getChildAt(index)).getText().toString();
    }
}
