/*
 * Calls UnityPlugin's static entry points the way the engine does and checks each result on
 * Robolectric shadows: started activities and services, dialogs, toasts, the window, the package
 * manager and files. A fresh game is started before each test and its init code 100 awaited, so
 * every call runs against a live GameActivity. Results meant for the engine queue in PluginMsg and
 * reach the recorded messages only on dispatchMessage, which tests call before reading
 * unityMessages. Calls that post UI work are followed by idle(), so dialogs, toasts and window
 * changes exist before they are checked.
 */
package com.solrolin.netgame.arpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvofen.union.extend.util.UTDid;
import com.solrolin.netgame.arpg.main.GameActivity;
import com.solrolin.netgame.arpg.main.receiver.GsmSignalStrListener;
import com.solrolin.netgame.arpg.plugin.PluginMsg;
import com.solrolin.netgame.arpg.plugin.UnityPlugin;
import com.solrolin.netgame.arpg.thirdparty.getui.GetuiPushService;
import com.solrolin.netgame.arpg.util.CommonUtil;
import com.solrolin.netgame.arpg.util.IL2CppHook;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

/** The static calls the engine makes on UnityPlugin. */
public class UnityPluginTest extends AppTest {

    /**
     * Started afresh for each test; the tests read its shadow for started activities and check its
     * window and finishing state.
     */
    private GameActivity game;

    @Before
    public void startTheGame() throws Exception {
        game = startGame();
        waitFor(() -> unityGot("\"code\":100"));
        // Clears the startup log lines, so a test that searches the log sees only what it caused.
        ShadowLog.reset();
    }

    /**
     * Pushed messages wait in PluginMsg, and checkHasNetSDkMsg turns true only once an
     * OnReciveSDKData message is queued; a single dispatch sends them all and clears the flag.
     */
    @Test
    public void messagesQueueUntilTheEngineDispatchesThem() {
        PluginMsg.getInstance().pushMessage("OnA", "1");
        assertFalse(PluginMsg.getInstance().checkHasNetSDkMsg());
        PluginMsg.getInstance().pushMessage("OnReciveSDKData", "{}");
        assertTrue(PluginMsg.getInstance().checkHasNetSDkMsg());
        assertTrue(unityMessages().isEmpty());
        UnityPlugin.dispatchMessage();
        // Each line is GameEnter, the method name and the argument, in the order they were pushed.
        assertEquals(Arrays.asList("GameEnter OnA 1", "GameEnter OnReciveSDKData {}"), unityMessages());
        UnityPlugin.dispatchMessage();
        // A second dispatch sends nothing, so messages leave the queue once they are sent.
        assertEquals(2, unityMessages().size());
        assertFalse(PluginMsg.getInstance().checkHasNetSDkMsg());
    }

    @Test
    public void savedValuesClipboardAndAssets() throws Exception {
        UnityPlugin.saveShareValue("lang", "zh");
        assertEquals("zh", UnityPlugin.getShareValue("lang"));
        // An unsaved key reads back as an empty string, not as null.
        assertEquals("", UnityPlugin.getShareValue("missing"));

        UnityPlugin.copyTextToClipboard("code-42");
        // idle() runs any main-thread work the copy queued before the clipboard is read.
        idle();
        assertEquals("code-42", UnityPlugin.getTextFromClipboard());

        assertTrue(UnityPlugin.checkAssetFileExit("cha.pro"));
        assertFalse(UnityPlugin.checkAssetFileExit("none.pro"));
        // The asset holds channelId=2001, the channel id that NetSdkTest reads from the config.
        assertTrue(new String(UnityPlugin.readAssetFile("cha.pro"), "UTF-8").contains("channelId=2001"));
        // A missing asset gives null bytes, just as checkAssetFileExit gives false for it.
        assertNull(UnityPlugin.readAssetFile("none.pro"));
    }

    @Test
    public void cameraCountAndUseFollowTheDeviceAndPermission() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Two registered camera infos give a count of 2.
        assertEquals(2, UnityPlugin.getCameraNum());
        // The package manager answers from the manifest's permissions, AndPermission from the grants.
        assertFalse(UnityPlugin.isHasSomePermission(Manifest.permission.SEND_SMS));
        // Camera use reads true here even though the CAMERA permission check below is still false.
        assertTrue(UnityPlugin.isCameraCanUse());
        assertFalse(UnityPlugin.judgmentPermission(Manifest.permission.CAMERA));
        grant(Manifest.permission.CAMERA);
        assertTrue(UnityPlugin.judgmentPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void shareOpensTheSystemChooser() throws Exception {
        UnityPlugin.shareMsg("[\"分享到\",\"主题\",\"内容\",\"\",\"描述\"]");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // The system chooser wraps the real share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("内容", share.getStringExtra(Intent.EXTRA_TEXT));

        File image = new File(game.getCacheDir(), "shot.png");
        // The image has to exist as a file; one byte is enough.
        Files.write(image.toPath(), new byte[]{1});
        UnityPlugin.shareMsg("[\"t\",\"s\",\"c\",\"" + image.getPath() + "\",\"d\"]");
        share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));

        UnityPlugin.shareMsg("[\"too\",\"short\"]");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * exitApplication asks first; cancel leaves the game running, and only the confirm button
     * finishes it.
     */
    @Test
    public void exitAsksFirstAndFinishOnlyOnYes() {
        UnityPlugin.exitApplication();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getTitle());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(game.isFinishing());
        UnityPlugin.exitApplication();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
    }

    /**
     * Restart finishes the game and later starts the launcher JumpActivity; the two separate waits
     * allow the start to come after the finish.
     */
    @Test
    public void restartRelaunchesTheLauncher() throws Exception {
        UnityPlugin.restartApplication();
        waitFor(game::isFinishing);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("com.norvofen.union.JumpActivity", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Both push calls lead to the same push service, and the registration of the intent service is
     * logged under the Getui tag.
     */
    @Test
    public void pushRegistrationStartsTheGetuiService() {
        UnityPlugin.registerXGPush();
        UnityPlugin.initGeTuiSDK();
        assertEquals(GetuiPushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("Getui").toString().contains("registerPushIntentService com.solrolin.netgame.arpg.thirdparty.getui.GetuiIntentService"));
    }

    /**
     * The device strings join Build fields with underscores, and getAndroidID hashes a fixed
     * recipe into 32 uppercase hex digits.
     */
    @Test
    public void deviceAndAppInfo() throws Exception {
        assertEquals(Build.BRAND + "_" + Build.MODEL + "_SDK-35", UnityPlugin.getPhoneMsg());
        assertEquals(Build.BRAND + "_" + Build.MODEL, UnityPlugin.getPhoneModel());
        assertEquals("1.0", UnityPlugin.getVersion());
        assertEquals("com.solrolin.netgame.arpg", UnityPlugin.getPackageName());
        assertEquals("ARPG", UnityPlugin.getAppName(game));
        assertEquals(UTDid.getUuid(), UnityPlugin.getIMEI());
        // Sets the secure ANDROID_ID, whose value ends the hashed source.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        String id = UnityPlugin.getAndroidID();
        assertTrue(id.matches("[0-9A-F]{32}"));
        // The source is the UTDid uuid, the literal 35, one digit per each of 13 Build fields (its
        // length mod 10), then the android id; for example, a BOARD of length 12 adds the digit 2.
        String source = UTDid.getUuid() + "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10 + "a1b2";
        StringBuilder hex = new StringBuilder();
        // MD5 over the source's bytes, written with %02X, gives two uppercase hex digits per byte,
        // 32 in all, as the regex above checks.
        for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes())) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), id);

        UnityPlugin.showToast("你好");
        idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    /**
     * installApk first shows the install rationale, and declining it starts no installer activity.
     */
    @Test
    public void installAsksThroughTheInstallRationale() throws Exception {
        File apk = new File(game.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});
        UnityPlugin.installApk(apk.getPath());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安装应用", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * Network type, signal level and battery are read from the shadows set here: no network gives
     * NONE and level 0, mobile EDGE gives _2G, and an active Wi-Fi network gives WIFI.
     */
    @Test
    public void networkBatteryAndSignalLevels() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", UnityPlugin.getCurrentNetType());
        assertEquals(0, UnityPlugin.getSignalStr());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertEquals("_2G", UnityPlugin.getCurrentNetType());
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // An RSSI of -51 dBm maps to ASU (-51 + 113) / 2 = 31, which the GSM listener stores after
        // idle(); the plugin reports this as level 1.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-51).build())).build());
        idle();
        assertEquals(31, GsmSignalStrListener.curSignalStr);
        assertEquals(1, UnityPlugin.getSignalStr());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", UnityPlugin.getCurrentNetType());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The connectivity broadcast is sent so that the new Wi-Fi RSSI of -50 is read, which the
        // plugin reports as level 4.
        game.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals(4, UnityPlugin.getSignalStr());

        // Battery is level over scale as a percent, so 30 of 200 gives 15; the broadcast is
        // sticky, so a receiver that registers later still gets it.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        idle();
        assertEquals(15, UnityPlugin.getCurBattery());
    }

    @Test
    public void memoryAndPaths() {
        long total = UnityPlugin.getSubMemoryLine();
        assertTrue(total > 0);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 1024;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // Used memory is total minus available, so setting availMem to 1024 makes it total - 1024.
        assertEquals(total - 1024, UnityPlugin.getCurUseMemorySize());

        assertEquals(game.getExternalFilesDir(null).getPath(), UnityPlugin.getSDCardPath());
        // Without mounted external storage the persistent data lives in the app's files dir.
        assertEquals(game.getFilesDir().getPath() + File.separator, UnityPlugin.getPersistentDataPath());
        // getPrivateDataPath creates the named directory, so it exists right after the call.
        assertTrue(new File(UnityPlugin.getPrivateDataPath("cache_x")).isDirectory());
    }

    /**
     * The brightness mode toggles and reads back, the saved level reads back, and setBrightness
     * maps the 0 to 255 range onto the window's 0 to 1 range.
     */
    @Test
    public void brightnessModeLevelAndWindow() {
        UnityPlugin.startAutoBrightness();
        assertTrue(UnityPlugin.isAutoBrightness());
        UnityPlugin.stopAutoBrightness();
        assertFalse(UnityPlugin.isAutoBrightness());
        UnityPlugin.saveBrightness(100);
        assertEquals(100, UnityPlugin.getScreenBrightness());
        UnityPlugin.setBrightness(51);
        idle();
        // 51 / 255 = 0.2, applied to the window once idle() has run.
        assertEquals(0.2f, game.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /**
     * The avatar pick is started for a result: a cancelled result sends nothing, while an OK
     * result copies the picked content into the app data dir as avatar and sends that path.
     */
    @Test
    public void pickedAvatarIsCopiedAndItsPathSentToTheEngine() throws Exception {
        UnityPlugin.openAvatarSelect();
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // The shadow resolver serves these three bytes for the picked Uri, so the copy can be
        // checked byte for byte.
        shadowOf(game.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{7, 8, 9}));
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(picked));
        UnityPlugin.dispatchMessage();
        assertFalse(unityGot("OnAvatarSelected"));
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        UnityPlugin.dispatchMessage();
        String path = CommonUtil.getAppDataDir() + "avatar";
        // Exactly one message reached the engine, which confirms the cancelled result sent
        // nothing.
        assertEquals(Collections.singletonList("GameEnter OnAvatarSelected " + path), unityMessages());
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * With the rationale flag set, requestPermission shows a reason dialog whose text lacks the
     * required-permissions section.
     */
    @Test
    public void runtimePermissionAskShowsItsReason() throws Exception {
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        UnityPlugin.requestPermission(Manifest.permission.CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("游戏需要以下权限才能正常运行"));
        assertFalse(shadowOf(dialog).getMessage().toString().contains("其中必需的权限"));
        // The grant comes before the dialog is answered, so the check that follows sees it.
        grant(Manifest.permission.CAMERA);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> UnityPlugin.judgmentPermission(Manifest.permission.CAMERA));
    }

    /**
     * webViewShowPadding places the view inside the padding, webViewShow moves that same view, JS
     * calls escape their argument, and the litewebview scheme is caught and reported twice while
     * other URLs are only reported.
     */
    @Test
    public void webViewPlacementLoadingAndCallsToTheEngine() throws Exception {
        UnityPlugin.webViewShowPadding(10, 20, 30, 40);
        idle();
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        WebView web = (WebView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(10f, web.getX(), 0);
        assertEquals(20f, web.getY(), 0);
        int width = game.getResources().getDisplayMetrics().widthPixels;
        int height = game.getResources().getDisplayMetrics().heightPixels;
        // The padding 10, 20, 30, 40 is left, top, right, bottom: width = screen width - (10 + 30)
        // and height = screen height - (20 + 40).
        assertEquals(width - 40, web.getLayoutParams().width);
        assertEquals(height - 60, web.getLayoutParams().height);
        // Shown again without a close: the same view moves.
        UnityPlugin.webViewShow(5, 6, 300, 200);
        idle();
        assertSame(web, decor.getChildAt(decor.getChildCount() - 1));
        assertEquals(5f, web.getX(), 0);
        // In webViewShow the third argument is the width, so it becomes 300.
        assertEquals(300, web.getLayoutParams().width);

        UnityPlugin.webViewLoadUrl("http://game.example/notice");
        idle();
        assertEquals("http://game.example/notice", shadowOf(web).getLastLoadedUrl());
        UnityPlugin.webViewCallJs("onNotice", "hi");
        idle();
        // The argument is wrapped in double quotes.
        assertEquals("javascript:onNotice(\"hi\")", shadowOf(web).getLastLoadedUrl());
        UnityPlugin.webViewCallJs("onNotice", "{\"title\":\"hi\"}");
        idle();
        // Quotes inside a JSON argument are escaped, so the JS function receives the JSON as one
        // string.
        assertEquals("javascript:onNotice(\"{\\\"title\\\":\\\"hi\\\"}\")", shadowOf(web).getLastLoadedUrl());
        // The client returns true for the litewebview scheme, which means it handles the URL
        // itself; for other URLs it returns false, so the WebView loads them.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "litewebview://close?x=1"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://game.example/page"));
        UnityPlugin.dispatchMessage();
        assertEquals(Arrays.asList("GameEnter OnWebViewLoadingUrl litewebview://close?x=1", "GameEnter OnWebViewJsCall close?x=1",
                "GameEnter OnWebViewLoadingUrl https://game.example/page"), unityMessages());

        UnityPlugin.webViewClose();
        idle();
        // Close removes the view from the decor.
        assertFalse(decor.indexOfChild(web) >= 0);
    }

    /**
     * isIL2CppEnable is false here, the app version state goes from 0 to 1 on update, and
     * extractIL2CppData copies files from the data dir's il2cpp_update/Managed tree into the
     * target.
     */
    @Test
    public void il2cppIsOffWithoutItsSettingAndUpdatesReachTheDataDir() throws Exception {
        assertFalse(UnityPlugin.isIL2CppEnable());
        assertEquals(0, CommonUtil.getAppVersionState());
        CommonUtil.updateAppVersion();
        assertEquals(1, CommonUtil.getAppVersionState());

        File managed = new File(CommonUtil.getAppDataDir() + "il2cpp_update/Managed/Metadata/global-metadata.dat");
        managed.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(managed);
        out.write(new byte[]{4, 2});
        out.close();
        File data = new File(game.getFilesDir(), "il2cpp");
        IL2CppHook.extractIL2CppData(data.getPath());
        // The file written under Managed/Metadata lands as Metadata/global-metadata.dat in the
        // target, with its bytes unchanged.
        assertArrayEquals(new byte[]{4, 2}, Files.readAllBytes(new File(data, "Metadata/global-metadata.dat").toPath()));
    }
}
