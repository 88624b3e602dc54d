/*
 * Tests the SDK path from the engine's calls into NetSDK back to the engine's OnReciveSDKData
 * messages, with most tests starting the game and waiting for init code 100 before acting. Results
 * are read from the recorded engine messages. sdkResult picks the newest message with a given
 * code, and the tests tie codes to outcomes: 110 for a login, 111 for a refused one, 140 and 142
 * for a paid or cancelled charge, 150 for logout, and 130 to 133 for the quit choices. Role and
 * pay data are checked in the one map that payInfo reads by reflection from the Norvofen
 * singleton, which the submit and charge calls both fill.
 */
package com.solrolin.netgame.arpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norvofen.union.Norvofen;
import com.solrolin.netgame.arpg.main.GameActivity;
import com.solrolin.netgame.arpg.plugin.UnityPlugin;
import com.solrolin.netgame.arpg.thirdparty.netsdk.NetSDK;
import com.solrolin.netgame.arpg.thirdparty.netsdk.PayLoadActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The SDK calls the engine makes through NetSDK. */
public class NetSdkTest extends AppTest {

    /**
     * Set by startInited; the charge and share tests read started activities from its shadow, and
     * the quit test checks that it finishes.
     */
    private GameActivity game;

    private void startInited() throws Exception {
        game = startGame();
        // Code 100 is the init result, so waiting for it makes each test's SDK calls start only
        // after init has reported.
        waitFor(() -> unityGot("\"code\":100"));
    }

    /** The last OnReciveSDKData the engine got with this code, as JSON. */
    static JSONObject sdkResult(int code) throws Exception {
        List<String> lines = unityMessages();
        // Walks backwards so the newest matching message wins, which matters when a code such as
        // 110 arrives more than once.
        for (int i = lines.size() - 1; i >= 0; i--) {
            // The comma after the code keeps the match exact, so asking for code 11 does not pick
            // up a line that begins {"code":110,.
            if (lines.get(i).startsWith("GameEnter OnReciveSDKData {\"code\":" + code + ",")) {
                // Cutting off the fixed prefix leaves only the JSON object, which is parsed fresh
                // on each call.
                return new JSONObject(lines.get(i).substring("GameEnter OnReciveSDKData ".length()));
            }
        }
        // Null while no such message exists yet, which lets callers poll with sdkResult(code) !=
        // null inside waitFor.
        return null;
    }

    /** The engine's login call, answered at the demo dialog, until the engine got code. */
    private void login(String userName, int code) throws Exception {
        UnityPlugin.sdkLogin();
        // Runs the main looper so the login dialog is showing before answerLogin answers it.
        idle();
        answerLogin(userName);
        // The expected code tells outcomes apart: the tests use 110 for an accepted user and 111
        // for one that is refused.
        waitFor(() -> sdkResult(code) != null);
    }

    /**
     * Builds GameActivity directly and calls sdkInit at once, then idles two seconds so any
     * delayed init also runs; after dispatch exactly one code 100 may have reached the engine.
     */
    @Test
    public void sdkInitBeforeTheDelayedInitFallsBackOnTheGameActivity() throws Exception {
        grant(DEFAULT_PERMISSIONS);
        Robolectric.buildActivity(GameActivity.class).setup();
        UnityPlugin.sdkInit();
        waitFor(() -> unityGot("\"code\":100"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Dispatch flushes whatever the delayed work queued, so a second 100 would be counted
        // here.
        UnityPlugin.dispatchMessage();
        assertEquals(1, unityMessages().stream().filter(l -> l.contains("\"code\":100")).count());
    }

    /**
     * A login yields code 110, whose data field packs the user fields; a login the SDK reports on
     * its own is then cached, so the next sdkLogin replays that exact message without a new
     * dialog.
     */
    @Test
    public void loginGivesTheUserDataStringAndASecondLoginReplaysTheCache() throws Exception {
        startInited();
        login("admin3", 110);
        JSONObject result = sdkResult(110);
        // datas holds JSON text, so it is parsed a second time to read token, uid and reg_date.
        JSONObject content = new JSONObject(result.getString("datas").toString());
        // For a token t and uid u the expected data is t__u__2001__3__ followed by reg_date, where
        // 2001 is the channel id that configValues reads from the config.
        assertEquals(content.getString("token") + "__" + content.getString("uid") + "__2001__3__" + content.getString("reg_date"),
                result.getString("data"));

        // A login the SDK reports by itself (here a switch of account) is kept for the next login().
        UnityPlugin.sdkChagneAccount();
        idle();
        answerLogin("admin4");
        // Two code-110 messages now exist: one from the first login and one from the account
        // switch.
        waitFor(() -> unityMessages().stream().filter(l -> l.contains("\"code\":110")).count() == 2);
        // Kept so the check below can show that the replayed login opened no new dialog.
        Dialog loginDialog = ShadowAlertDialog.getLatestAlertDialog();
        UnityPlugin.sdkLogin();
        // The replay is queued like any other result, so it only reaches the engine on dispatch.
        UnityPlugin.dispatchMessage();
        assertSame(loginDialog, ShadowAlertDialog.getLatestAlertDialog());
        List<String> lines = unityMessages();
        assertTrue(lines.get(lines.size() - 1).contains("\"code\":110"));
        // The last two lines are equal, so the replay resends the cached message unchanged.
        assertEquals(lines.get(lines.size() - 2), lines.get(lines.size() - 1));

        UnityPlugin.sdkLogout();
        waitFor(() -> sdkResult(150) != null);
    }

    /**
     * A guest user is refused with code 111, and then a quit choice is left pending while the
     * engine calls sdkLogin.
     */
    @Test
    public void unknownUserFailsAndAQueuedResultHoldsTheNextLogin() throws Exception {
        startInited();
        login("guest", 111);
        UnityPlugin.sdkQuit();
        idle();
        // Item 2 of the quit list; quitChoicesMapToTheirCodes checks what the other items report.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        // This is the latest dialog before the login call, and it is still the latest afterwards,
        // so no login dialog appeared.
        Dialog quitDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The 132 is queued, not yet dispatched, so the login is skipped.
        UnityPlugin.sdkLogin();
        idle();
        assertSame(quitDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * submitData copies role fields into the pay info under the SDK's own keys and fills in
     * defaults: serverId becomes LtInstantId, serverName becomes LtInstantAlias, job becomes
     * professionId, and the raw serverId key is not kept.
     */
    @Test
    public void roleInfoIsMappedWithItsDefaults() throws Exception {
        startInited();
        UnityPlugin.sdkSubmitData("{\"serverId\":\"7\",\"serverName\":\"七区\",\"roleId\":\"r1\",\"roleLevel\":\"30\","
                + "\"vipLevel\":\"2\",\"roleName\":\"剑客\",\"partyName\":\"\",\"balance\":\"88\",\"job\":\"3\",\"zone\":\"east\"}");
        Map<String, String> info = payInfo();
        // 1001 and ARPG do not come from the submitted JSON; 1001 matches the config's game id and
        // ARPG the app name.
        assertEquals("1001", info.get("LtAppId"));
        assertEquals("ARPG", info.get("AppName"));
        assertEquals("7", info.get("LtInstantId"));
        assertEquals("七区", info.get("LtInstantAlias"));
        assertEquals("剑客", info.get("RoleName"));
        // Fields the JSON lacks or leaves empty get defaults: 0 for the fighting value and
        // partyId, and one shared placeholder string for the party id, party name and gender; the
        // empty partyName here takes that placeholder.
        assertEquals("0", info.get("RoleFighting"));
        assertEquals("无", info.get("RolePartyId"));
        assertEquals("0", info.get("partyId"));
        assertEquals("无", info.get("RolePartyName"));
        assertEquals("88", info.get("RoleBalance"));
        assertEquals("3", info.get("professionId"));
        assertEquals("无", info.get("gender"));
        assertEquals("east", info.get("zone"));
        assertFalse(info.containsKey("serverId"));

        // Text that is not JSON leaves the earlier info in place instead of clearing it.
        UnityPlugin.sdkCreateRole("not json");
        assertEquals("剑客", payInfo().get("RoleName"));
    }

    /**
     * A charge first opens PayLoadActivity with a wait dialog, and only after a delay does the pay
     * dialog appear, with the charge's fields copied into the pay info; recreating the wait screen
     * must not start a second pay.
     */
    @Test
    public void chargeWaitsOnThePayloadScreenThenPays() throws Exception {
        startInited();
        login("admin5", 110);
        UnityPlugin.sdkCharge("{\"payId\":\"p60\",\"productName\":\"元宝\",\"price\":\"600\",\"roleId\":\"r1\",\"serverId\":\"7\","
                + "\"LtReserve\":\"60元宝\",\"partyName\":\"青龙\",\"orderTag\":\"x\"}");
        // The charge does not pay at once: it starts the wait screen, which the test then runs
        // with that same intent.
        Intent wait = shadowOf(game).getNextStartedActivity();
        assertEquals(PayLoadActivity.class.getName(), wait.getComponent().getClassName());
        ActivityController<PayLoadActivity> payload = Robolectric.buildActivity(PayLoadActivity.class, wait).setup();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("请稍候...", shadowOf(progress).getMessage().toString());
        // Turned while waiting: the new screen waits again, and the pay starts once.
        payload.recreate();
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // 900 ms after the recreate the pay still has not started, as the unset ProductId shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(payInfo().get("ProductId"));
        waitForDialog("确认支付：");
        Map<String, String> info = payInfo();
        assertEquals("p60", info.get("ProductId"));
        assertEquals("元宝", info.get("ProductName"));
        assertEquals("600", info.get("MoneyAmount"));
        assertEquals("青龙", info.get("RolePartyName"));
        // No icon is supplied, so ProductIcon is present but empty, and the extra orderTag passes
        // through unchanged.
        assertEquals("", info.get("ProductIcon"));
        assertEquals("x", info.get("orderTag"));

        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        // The pay dialog's layout holds an editable amount as its second child, prefilled with the
        // price 600.
        assertEquals("600", ((EditText) ((LinearLayout) shadowOf(pay).getView()).getChildAt(1)).getText().toString());
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> sdkResult(140) != null);
        assertEquals("支付成功", sdkResult(140).getString("info"));
        // Right after the result, either the wait screen is already finishing or its dialog is
        // still up, so the test accepts both orders.
        assertTrue(payload.get().isFinishing() || progress.isShowing());
        // Ten idle seconds let all delayed work run; afterwards exactly one pay dialog has ever
        // been shown, and the wait screen has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "确认支付：".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
        assertTrue(payload.get().isFinishing());
        assertFalse(progress.isShowing());
    }

    /**
     * Calls gotoPay on NetSDK directly with an empty price: confirming shows an error and reports
     * nothing, and cancelling reports code 142.
     */
    @Test
    public void cancelledOrEmptyPayments() throws Exception {
        startInited();
        login("admin6", 110);
        NetSDK.getInstance().gotoPay("{\"price\":\"\"}");
        waitForDialog("确认支付：");
        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The empty amount is rejected in a new message dialog, while the pay dialog stays usable.
        assertEquals("支付金额不正确", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Cancel is pressed on the original pay dialog, not on the error dialog.
        pay.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> sdkResult(142) != null);
        assertEquals("支付取消", sdkResult(142).getString("info"));
        // No code 141 was sent, so the rejected confirm did not count as a failed payment.
        assertNull(sdkResult(141));
    }

    /**
     * Each quit item maps to one code: item 3 gives 133 and then an exit confirmation, item 1
     * gives 131, and item 0 gives 130 and finishes the game, which is why it comes last.
     */
    @Test
    public void quitChoicesMapToTheirCodes() throws Exception {
        startInited();
        UnityPlugin.sdkQuit();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> sdkResult(133) != null);
        assertEquals("确定要退出游戏吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        UnityPlugin.sdkQuit();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> sdkResult(131) != null);
        UnityPlugin.sdkQuit();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> sdkResult(130) != null);
        assertTrue(game.isFinishing());
    }

    /**
     * share2wx takes a seven-element JSON array and answers with code 1001 and data 1 when it
     * fails, or 1000 and data 0 when it starts the target app; other extension names give no 1000.
     */
    @Test
    public void shareToWeChatAnswersFromWhatIsInstalled() throws Exception {
        startInited();
        UnityPlugin.runSDKExtensionInternal("share2wx", "[\"来玩\",\"标题\",\"\",\"\",0,\"\",\"\"]");
        // The target app is not installed, so the share fails and a toast tells the user.
        waitFor(() -> unityGot("{\"code\":1001,\"info\":\"share2wx\",\"data\":\"1\"}"));
        assertEquals("启动微信失败，请确认已安装微信", ShadowToast.getTextOfLatestToast());
        UnityPlugin.runSDKExtensionInternal("share2wx", "[\"来玩\",\"标题\",\"http://game.example\",\"\",0,\"wxid\",\"secret\"]");
        UnityPlugin.runSDKExtensionInternal("share2wx", "[\"broken\"]");
        // The count reaches 3 because the valid arguments and the one-element array both fail the
        // same way while the app is missing.
        waitFor(() -> unityMessages().stream().filter(l -> l.contains("\"code\":1001")).count() == 3);

        // Beyond the package itself, a MAIN/LAUNCHER activity is registered for it, so a lookup
        // for a launchable activity in that package succeeds.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(wechat);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, main);
        UnityPlugin.runSDKExtensionInternal("share2wx", "[\"来玩\",\"标题\",\"http://game.example\",\"\",0,\"wxid\",\"secret\"]");
        waitFor(() -> unityGot("{\"code\":1000,\"info\":\"share2wx\",\"data\":\"0\"}"));
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals("com.tencent.mm", share.getPackage());
        // The shared text is the first array element, a space, then the third element (the link).
        assertEquals("来玩 http://game.example", share.getStringExtra(Intent.EXTRA_TEXT));

        // Neither an unknown extension nor runSDKExtensionInternal with another name may send a
        // 1000, so the count stays at one after dispatch.
        UnityPlugin.runSDKExtension("anything", "{}");
        UnityPlugin.runSDKExtensionInternal("other", "[]");
        UnityPlugin.dispatchMessage();
        assertEquals(1, unityMessages().stream().filter(l -> l.contains("\"code\":1000")).count());
    }

    /**
     * The packaged config gives channel 2001 and game 1001, an unknown key reads as an empty
     * string, and values appended later are read back.
     */
    @Test
    public void configValues() throws Exception {
        startInited();
        NetSDK sdk = NetSDK.getInstance();
        assertEquals(2001, sdk.getChannelId());
        assertEquals("2001", sdk.getChannelIdStr());
        assertEquals(1001, sdk.getGameId());
        assertEquals("", sdk.getSDKConfig("server"));
        UnityPlugin.sdkAppendConfig("server", "s1");
        assertEquals("s1", sdk.getSDKConfig("server"));
        // 12a does not parse as a number, so getChannelId falls back to 0; this change comes after
        // the numeric checks above so that they read the packaged values.
        sdk.appendConfig("channelId", "12a");
        assertEquals(0, sdk.getChannelId());
        assertFalse(UnityPlugin.useJoymengLogin());
        assertTrue(UnityPlugin.autoShowSDKLogin());
        JSONObject all = new JSONObject(sdk.getConfig());
        assertEquals("demo", all.getString("access_platform"));
        // getConfig's JSON holds its values as strings, the numeric delay included.
        assertEquals("1000", all.getString("initNorvofenDelay"));
    }

    /**
     * Reads the private mAdapter of the Norvofen singleton and its mPayInfo map through
     * reflection, so renaming either field breaks these tests only when they run.
     */
    private static Map<String, String> payInfo() {
        Object adapter = ReflectionHelpers.getField(Norvofen.getInstance(), "mAdapter");
        return ReflectionHelpers.getField(adapter, "mPayInfo");
    }
}
