/*
 * Drives the SDK's public and Unity entry points inside Robolectric Activities and reads back
 * their effects. These are result texts caught by one listener and looked up by code prefix,
 * dialogs and toasts on the shadowed main looper, and the inherited helpers' records.
 * initedActivity is the common start: it grants the default permissions, inits and waits for code
 * 100, so later steps can assume an inited SDK.
 */
package com.norvofen.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.norvofen.union.biz.InitLogBiz;
import com.norvofen.union.extend.util.UTDid;
import com.solrolin.netgame.arpg.AppTest;
import com.solrolin.netgame.arpg.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer;

/** The channel SDK, its demo platform, the sign check, init logs and UTDid. */
public class NorvofenTest extends AppTest {

    /**
     * Results are kept in arrival order and never cleared within a test, so lookups see everything
     * sent so far.
     */
    private final List<String> results = new ArrayList<String>();

    private final NorvofenListener listener = new NorvofenListener() {
        @Override
        public void onCallBack(String result) {
            results.add(result);
        }
    };

    private boolean got(int code) {
        // The comma must follow the code, so {"code":110,... matches got(110) but not got(11).
        return results.stream().anyMatch(r -> r.startsWith("{\"code\":" + code + ","));
    }

    /**
     * Gives the first result with this code, or null; later results with the same code are never
     * reached, so tests that repeat a code check the last entry directly.
     */
    private JSONObject result(int code) throws Exception {
        for (String r : results) {
            if (r.startsWith("{\"code\":" + code + ",")) {
                return new JSONObject(r);
            }
        }
        return null;
    }

    /**
     * The permissions are granted first, so the init's permission request is answered at once
     * instead of asking again every 200 ms.
     */
    private Activity initedActivity() throws Exception {
        grant(DEFAULT_PERMISSIONS);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Norvofen.getInstance().init(act, listener, true, true);
        waitFor(() -> got(100));
        return act;
    }

    @Test
    public void startLogoShowsTheConfiguredLogoForItsTime() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<String>();
        LogoCallBack callBack = new LogoCallBack() {
            @Override
            public void showLogo(int drawableId, int argbColor) {
                events.add("show " + drawableId + " " + argbColor);
            }

            @Override
            public void endLogo() {
                events.add("end");
            }
        };
        Norvofen.getInstance().startLogo(act, callBack);
        // startLogo posts its work, so nothing has happened before the main looper runs.
        assertTrue(events.isEmpty());
        idle();
        // With the default settings, the logo is the norvofen_logo drawable on opaque black.
        assertEquals(Collections.singletonList("show " + R.drawable.norvofen_logo + " " + 0xff000000), events);
        // No endLogo after 1990 ms but one within 10 ms more, so the default logo lasts 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1990));
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("end", events.get(1));

        // No positive time, a bad number, a bad colour or a missing image: endLogo alone, at once.
        for (String[] setting : new String[][]{{"0", "#ff000000", "norvofen_logo.png"}, {"2s", "#ff000000", "norvofen_logo.png"},
                {"", "red", "norvofen_logo.png"}, {"", "#gg", "norvofen_logo.png"}, {"", "#ff000000", "missing.png"}}) {
            // setConfig values stay from row to row, so each row sets both colour and image again.
            events.clear();
            setConfig("platform_logo_bgcolor", setting[1]);
            setConfig("platform_logo_img", setting[2]);
            Norvofen.getInstance().startLogo(act, callBack, setting[0]);
            // No idle before this check: endLogo must arrive synchronously inside startLogo.
            assertEquals(Collections.singletonList("end"), events);
        }
    }

    @Test
    public void instanceApiRunsTheDemoPlatformAndAnswersTheListener() throws Exception {
        Activity act = initedActivity();
        // Init's answer is always the first entry, with empty data.
        assertEquals("{\"code\":100,\"info\":\"初始化成功\",\"data\":{}}", results.get(0));
        assertEquals("LTSDK测试模式，上线前请修改", ShadowToast.getTextOfLatestToast());

        Map<String, String> order = new HashMap<String, String>();
        order.put("MoneyAmount", "600");
        // Paying before any login ends with code 141.
        Norvofen.getInstance().pay(order);
        waitFor(() -> got(141));
        assertEquals("请先登录", result(141).getString("info"));

        Norvofen.getInstance().login();
        idle();
        // Cancelling the login dialog ends with 112.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("登录取消", result(112).getString("info"));

        // The second login shows a ProgressDialog while the account answer is awaited; it must
        // close when 110 arrives.
        Norvofen.getInstance().login();
        idle();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog && d.isShowing()).findFirst().get();
        assertTrue(loading.isShowing());
        answerLogin("admin3");
        waitFor(() -> got(110));
        assertFalse(loading.isShowing());
        JSONObject content = result(110).getJSONObject("data").getJSONObject("content");
        // The answer for admin3 comes back as user_type 3, not adult, age "0", with a token.
        assertEquals(3, content.getInt("user_type"));
        assertFalse(content.getBoolean("isAdult"));
        assertEquals("0", content.getString("userAge"));
        assertFalse(content.getString("token").isEmpty());

        Norvofen.getInstance().pay(order);
        waitForDialog("确认支付：");
        AlertDialog paid = ShadowAlertDialog.getLatestAlertDialog();
        // Logged in, the confirm dialog's positive button leads to 140.
        paid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> got(140));

        // The notify request fails on the network: the pay still ends, as a failure.
        Norvofen.getInstance().pay(order);
        // Waits for a new confirm dialog, distinct from the first, before breaking the network.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != paid);
        // Points the HTTP proxy at a port whose socket is closed by the end of this block, so the
        // notify request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The last result must be the failure; result(141) would still find the earlier
        // not-logged-in entry.
        waitFor(() -> results.get(results.size() - 1).startsWith("{\"code\":141,\"info\":\"支付失败\""));
        server();

        Norvofen.getInstance().showToolbar();
        idle();
        assertEquals("显示工具条", ShadowToast.getTextOfLatestToast());
        Norvofen.getInstance().hideToolbar();
        idle();
        assertEquals("隐藏工具条", ShadowToast.getTextOfLatestToast());
        Norvofen.getInstance().extension("anything", "{}");
        // Back is taken by the SDK, so onKeyDown reports it handled.
        assertTrue(Norvofen.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        Norvofen.getInstance().logout();
        // logout answers 150 at once, without idling.
        assertTrue(got(150));
        Norvofen.getInstance().pay(order);
        // After logout pay fails again: the third 141 in all, after not-logged-in and the network
        // failure.
        waitFor(() -> results.stream().filter(r -> r.startsWith("{\"code\":141,")).count() == 3);

        Norvofen.getInstance().switchAccount();
        idle();
        answerLogin("");
        // switchAccount answered with an empty account ends with 111.
        waitFor(() -> got(111));
        Norvofen.getInstance().quit();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(got(132));
        // Quit menu item 2 answers 132 and leaves the Activity running.
        assertFalse(act.isFinishing());
    }

    @Test
    public void extensionCodesAndResultData() throws Exception {
        // With the recording platform, extension "10"-"12" answer 160-162 with info "ext N", and
        // "13" answers nothing.
        setConfig("access_platform", "recording");
        initedActivity();
        Norvofen.getInstance().extension("10", "{\"share\":1}");
        Norvofen.getInstance().extension("11", "plain");
        Norvofen.getInstance().extension("12", null);
        Norvofen.getInstance().extension("13", "none");
        // Data passes through as JSON when it parses ({"share":1}), as a string when it does not
        // ("plain"), and null becomes {}; subList skips init's entry.
        assertEquals(Arrays.asList("{\"code\":160,\"info\":\"ext 10\",\"data\":{\"share\":1}}",
                "{\"code\":161,\"info\":\"ext 11\",\"data\":\"plain\"}", "{\"code\":162,\"info\":\"ext 12\",\"data\":{}}"),
                results.subList(1, results.size()));
    }

    @Test
    public void payConfirmFollowsTheSettingAndCancelSendsNothing() throws Exception {
        // With this setting on, pay asks first even before login.
        setConfig("norvofen_showpayconfirm", "true");
        initedActivity();
        Map<String, String> order = new HashMap<String, String>();
        order.put("MoneyAmount", "600");
        order.put("ProductName", "元宝");
        Norvofen.getInstance().pay(order);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // MoneyAmount 600 is shown as ￥6.00, so amounts count in hundredths.
        assertEquals("花费￥6.00元购买“元宝”？", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Norvofen.getInstance().pay(order);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> got(141));
        // Only init's 100 and the second pay's 141: the cancelled confirm added no result.
        assertEquals(2, results.size());
    }

    @Test
    public void unityApiSendsItsResultsToSDKLinkUI() throws Exception {
        grant(DEFAULT_PERMISSIONS);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Results reach the Unity object SDKLinkUI under the method name given here, as the
        // message prefix shows.
        NorvofenUnity.init(act, true, true, "OnSdkResult");
        waitFor(() -> unityGot("SDKLinkUI OnSdkResult {\"code\":100,"));
        NorvofenUnity.login();
        idle();
        answerLogin("admin2");
        waitFor(() -> unityGot("SDKLinkUI OnSdkResult {\"code\":110,"));

        NorvofenUnity.setCommon("{\"RoleId\":\"r9\",\"RoleLevel\":12,\"Secret\":\"x\"}");
        // The first setCommon keeps RoleId, turns RoleLevel 12 into "12" and drops Secret; the
        // unparsable second one changes nothing.
        NorvofenUnity.setCommon("{broken");
        // pay takes text in Map.toString form, {key=value, ...}, not JSON.
        NorvofenUnity.pay("{LtInstantId=222, MoneyAmount=1000, ProductName=商品名称}");
        waitForDialog("确认支付：");
        Object adapter = ReflectionHelpers.getStaticField(NorvofenUnity.class, "mAdapter");
        // Read by reflection to see the merged order: MoneyAmount and ProductName from pay, RoleId
        // and RoleLevel from setCommon.
        Map<String, String> info = ReflectionHelpers.getField(adapter, "mPayInfo");
        assertEquals("r9", info.get("RoleId"));
        assertEquals("12", info.get("RoleLevel"));
        assertEquals("1000", info.get("MoneyAmount"));
        assertEquals("商品名称", info.get("ProductName"));
        assertFalse(info.containsKey("Secret"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> unityGot("SDKLinkUI OnSdkResult {\"code\":140,"));
        NorvofenUnity.logout();
        waitFor(() -> unityGot("SDKLinkUI OnSdkResult {\"code\":150,"));

        NorvofenUnity.setUrl("{\"productlist\":\"p\",\"order\":\"o\",\"notify\":\"n\",\"ProductListFilePath\":\"f\"}");
        NorvofenUnity.setUrl("{\"productlist\":\"p2\",\"order\":\"o2\"}");
        // The second setUrl replaces only the keys it carries, so notify and ProductListFilePath
        // keep n and f.
        assertEquals("p2 o2 n f", NorvofenUnity.productlist + " " + NorvofenUnity.order + " " + NorvofenUnity.notify
                + " " + NorvofenUnity.ProductListFilePath);
    }

    @Test
    public void configDeviceParamsAndUuids() throws Exception {
        Context ctx = app();
        Norvofen sdk = Norvofen.getInstance();
        assertEquals("2001", sdk.getConfig(ctx, "lt_channelid", "x"));
        assertEquals("x", sdk.getConfig(ctx, "missing", "x"));
        // A null name gives all settings as one JSON object.
        assertEquals("demo", new JSONObject(sdk.getConfig(ctx, null, null)).getString("access_platform"));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Under DEVICE_PARAM, the default names the device value to read; an unknown name such as
        // getNothing gives "".
        assertEquals("a1b2", sdk.getConfig(ctx, "DEVICE_PARAM", "getAndroidId"));
        assertEquals("", sdk.getConfig(ctx, "DEVICE_PARAM", "getNothing"));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("a4:5e:60:01:02:03");
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        String mac = sdk.getConfig(ctx, "DEVICE_PARAM", "getMac");
        // MacTool reads a wlan0 interface before WifiInfo, so on a host that has wlan0 its address
        // is accepted instead.
        assertTrue(mac, mac.equals("a4:5e:60:01:02:03") || NetworkInterface.getByName("wlan0") != null);

        // The device has no phone ids here: each missing one counts as the text "null".
        String fromIds = new UUID("a1b2".hashCode(), ((long) "null".hashCode() << 32) | "null".hashCode()).toString();
        // High 64 bits come from the Android id's hash; low 64 bits come from two 32-bit hashes,
        // the first shifted left by 32.
        assertEquals(fromIds, Norvofen.getUuid(ctx));
        assertEquals(fromIds, NorvofenUnity.getUuidByActivity(Robolectric.buildActivity(Activity.class).get()));
        assertEquals("00000000-0000-0000-ffff-000000000000", NorvofenUnity.getUuid());
        // setUuid changes the DEVICE_PARAM getUuid answer and NorvofenUnity.getUuid, while
        // sdk.getUuid() still follows UTDid.
        sdk.setUuid("mine");
        assertEquals("mine", sdk.getConfig(ctx, "DEVICE_PARAM", "getUuid"));
        assertEquals("mine", NorvofenUnity.getUuid());
        assertEquals(UTDid.getUuid(), sdk.getUuid());
    }

    @Test
    public void signCheckIsRefusedByTheSignServer() throws Exception {
        PackageInfo self = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // A made-up signature makes the sign server refuse the app, so a warning dialog follows
        // init.
        self.signatures = new Signature[]{new Signature("0a0b0c")};
        initedActivity();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("警告", shadowOf(warning).getTitle());
        assertEquals("签名校验失败", shadowOf(warning).getMessage());
        // The warning's button only closes it.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(warning.isShowing());
    }

    @Test
    public void initLogsGoOncePerVersionAndType() throws Exception {
        StubServer server = server();
        int before = server.initLogs().size();
        NorvofenUnity.addInitLog(app(), "6");
        // A sent log is marked in init_log_file under versionCode_type, here 1_6.
        waitFor(() -> app().getSharedPreferences("init_log_file", Context.MODE_PRIVATE).getBoolean("1_6", false));
        // Same version and type again sends nothing, since 1_6 is marked.
        NorvofenUnity.addInitLog(app(), "6");
        // versionCode 2 makes a new key, 2_6, so type 6 goes out once more.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        NorvofenUnity.addInitLog(app(), "6");
        waitFor(() -> app().getSharedPreferences("init_log_file", Context.MODE_PRIVATE).getBoolean("2_6", false));
        List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
        for (Map<String, String> log : server.initLogs().subList(before, server.initLogs().size())) {
            if ("6".equals(log.get("type"))) {
                sent.add(log);
            }
        }
        // Three calls, two type-6 logs: one per version.
        assertEquals(2, sent.size());
        assertEquals("1", sent.get(0).get("versionCode"));
        assertEquals("2", sent.get(1).get("versionCode"));
        assertEquals(Build.MODEL, sent.get(0).get("mobile"));
        assertEquals(String.valueOf(InitLogBiz.getInstance(app()).getTotalMemory()), sent.get(0).get("ram"));
        assertEquals("1001", sent.get(0).get("app_id"));
        // The log carries model, RAM and app id, and no IMEI.
        assertFalse(sent.get(0).containsKey("imei"));
    }

    @Test
    public void uuidComesFromTheSdFileThenPreferencesThenTheDevice() throws Exception {
        assertEquals("0000000000000000000000", UTDid.getUuid());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = new File(Environment.getExternalStorageDirectory(), ".UTSystemConfigForJoyGame");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        String fromDevice = UUID.nameUUIDFromBytes("dev-1".getBytes()).toString();

        // With neither an SD file nor preferences, the name-based UUID of the Android id is used
        // and written to the SD file.
        assertEquals(fromDevice, newProcessUuid());
        assertEquals(fromDevice, new String(Files.readAllBytes(sd.toPath())));

        sd.delete();
        app().getSharedPreferences("UTSystemConfigForJoyGame", 0).edit().putString("uuid", "from-prefs").commit();
        // With the file gone, preferences supply the uuid and it is written back to the file.
        assertEquals("from-prefs", newProcessUuid());
        assertEquals("from-prefs", new String(Files.readAllBytes(sd.toPath())));

        Files.write(sd.toPath(), "from-sd".getBytes());
        // The SD file wins over preferences and is copied into them.
        assertEquals("from-sd", newProcessUuid());
        assertEquals("from-sd", app().getSharedPreferences("UTSystemConfigForJoyGame", 0).getString("uuid", null));

        Files.write(sd.toPath(), "0000000000000000000000".getBytes());
        // This file content is passed over; the uuid stays from-sd, the copy kept in preferences.
        assertEquals("from-sd", newProcessUuid());
        UTDid.init(app(), false);
        assertEquals("from-sd", UTDid.getUuid());
    }

    private String newProcessUuid() {
        // Clearing hadInit by reflection makes init run its lookup again, as in a fresh process.
        ReflectionHelpers.setStaticField(UTDid.class, "hadInit", false);
        UTDid.init(app(), false);
        return UTDid.getUuid();
    }
}
