/*
 * Bridges the Unity game to Android and to the bundled SDKs through static methods, each reading
 * the current activity from UnityPlayer.currentActivity, so most of them need the Unity player to
 * have set it before they are called. Calls that touch views, dialogs or the clipboard are posted
 * to the UI thread with runOnUiThread, while queries such as network type, memory, brightness and
 * device identity answer at once on the calling thread. Key-value storage, clipboard, assets,
 * camera, sharing, process restart and exit, push setup, system brightness, web view, avatar
 * picking and login or payment calls are each a thin layer over a platform or SDK call. The one
 * piece of shared state is the cached total memory size.
 */
package com.solrolin.netgame.arpg.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.igexin.sdk.PushManager;
import com.solrolin.netgame.arpg.main.receiver.BatteryReceiver;
import com.solrolin.netgame.arpg.main.receiver.ChangeBrightness;
import com.solrolin.netgame.arpg.main.receiver.GsmSignalStrListener;
import com.solrolin.netgame.arpg.thirdparty.avatar.AvatarUtils;
import com.solrolin.netgame.arpg.thirdparty.getui.GetuiIntentService;
import com.solrolin.netgame.arpg.thirdparty.getui.GetuiPushService;
import com.solrolin.netgame.arpg.thirdparty.netsdk.NetSDK;
import com.solrolin.netgame.arpg.thirdparty.webview.LiteWebView;
import com.solrolin.netgame.arpg.util.CommonUtil;
import com.solrolin.netgame.arpg.util.IL2CppHook;
import com.solrolin.netgame.arpg.util.WifiSignalStrUtil;
import com.norvofen.union.Norvofen;
import com.norvofen.union.extend.permission.PermissionUtil;
import com.norvofen.union.extend.util.Logger;
import com.norvofen.union.extend.util.ResUtil;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;

public class UnityPlugin {
    /**
     * Name of the private SharedPreferences file that both saveShareValue and getShareValue open.
     * Renaming it leaves values already saved under the old file out of reach.
     */
    public static String PreferenceName = "joygame_arpg";
    /**
     * Hands queued plugin messages to the PluginMsg singleton. The work is done there, on whatever
     * thread Unity calls this from.
     */
    public static void dispatchMessage(){
       PluginMsg.getInstance().dispatchMessage();
    }

    /**
     * Stores a string under key. commit writes synchronously on the caller's thread. If there is
     * no current activity, the exception is printed and nothing is saved.
     */
    public static void saveShareValue(String key, String value) {
        SharedPreferences sharedPreferences;
        try {
            sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(
                    PreferenceName, Context.MODE_PRIVATE);
            Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored string, or "" both when the key is absent and when the preferences cannot
     * be opened. Callers cannot tell a missing key from a stored empty string.
     */
    public static String getShareValue(String key) {
        SharedPreferences sharedPreferences;
        try {
            sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(
                    PreferenceName, Context.MODE_PRIVATE);
            return sharedPreferences.getString(key, "");
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The clipboard write is posted to the UI thread, so the text may not be on the clipboard yet
     * when this method returns.
     */
    public static void copyTextToClipboard(final String text){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("data",text);
                clipboardManager.setPrimaryClip(clipData);
            }
        });
    }

    /**
     * Returns the first item's text only when the primary clip is declared as plain text. It
     * returns null when there is no clip, the clip is not plain text or any exception occurs.
     */
    public static String getTextFromClipboard(){
        try {
            ClipboardManager clipboardManager = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboardManager!=null && clipboardManager.hasPrimaryClip()) {
                boolean text = clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                if (text){
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    return clipData.getItemAt(0).getText().toString();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tests whether an asset exists by opening it and closing it straight away. Any IOException,
     * including file not found, gives false.
     */
    public static boolean checkAssetFileExit(String fileName){
        try
        {
            UnityPlayer.currentActivity.getAssets().open(fileName).close();
            return true;
        }catch (IOException ex){
            ex.printStackTrace();
        }
        return  false;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. It returns null when
     * the asset cannot be opened.
     */
    public static byte[] readAssetFile(String fileName){
        byte[] buffer = null;
        try
        {
            InputStream in = UnityPlayer.currentActivity.getAssets().open(fileName);
            int size = in.available();
            buffer = new byte[size];
            in.read(buffer);
            in.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }
        return  buffer;
    }

    public static int getCameraNum()
    {
        return Camera.getNumberOfCameras();
    }

    /**
     * Checks the CAMERA permission first, so a device without it reports false without touching
     * the hardware. Otherwise it opens the default camera and writes its own parameters back to
     * it. Any exception along the way means the camera is unusable.
     */
    public static boolean isCameraCanUse()
    {
        if (isHasSomePermission(Manifest.permission.CAMERA) == false) {
            return false;
        }
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }
        // The camera is released whether or not the probe succeeded, so it does not stay locked
        // for other code.
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;
    }

    /**
     * Asks the PackageManager about this app's own package name. The result is the granted state
     * in the manifest and package, not the outcome of a runtime request.
     */
    public static boolean isHasSomePermission(String permission){
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        return PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, getPackageName());
    }

    /**
     * msg must be a JSON array of at least five strings: title, subject, content, imagePath and
     * description. With fewer elements getString throws JSONException, which is printed, and no
     * chooser is shown.
     */
    public static void shareMsg(String msg)
    {
        try {
            JSONArray jsonArray = new JSONArray(msg);
            String title = jsonArray.getString(0);
            String subject = jsonArray.getString(1);
            String content = jsonArray.getString(2);
            String imagePath = jsonArray.getString(3);
            String description = jsonArray.getString(4);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // A non-empty path turns this into an image share only if the file exists. If it does
            // not, no MIME type is set and just the text extras are sent. An empty path gives a
            // text/plain share.
            if (imagePath != null && !imagePath.equals("")) {
                File file = new File(imagePath);
                if (file.exists() && file.isFile()) {
                    shareIntent.setType("image/*");
                    Uri fileUri = Uri.fromFile(file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }
            } else {
                shareIntent.setType("text/plain");
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Extra under a custom key. Only receivers that look for this name will read it.
            shareIntent.putExtra("Kdescription", description);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(Intent.createChooser(shareIntent, title));
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The UI thread finishes the current activity while a background thread starts the app's
     * launch intent with CLEAR_TOP and then kills this process. The result is a fresh process
     * running the launcher activity.
     */
    public static void restartApplication() {
        Logger.d("restartApplication");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread(){
                    public void run() {
                        String packageName = UnityPlugin.getPackageName();
                        Intent intent =UnityPlayer.currentActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        UnityPlayer.currentActivity.startActivity(intent);
                        Process.killProcess(Process.myPid());
                    };
                }.start();
                UnityPlayer.currentActivity.finish();
            }
        });
    }

    /**
     * Finishes the activity and then kills the process on the UI thread. If no activity is set it
     * does nothing.
     */
    public static void finishApplication(){
        Logger.d("finishApplication");
        if(UnityPlayer.currentActivity!=null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.currentActivity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }
    }

    /**
     * Shows a yes/no dialog whose texts are looked up by resource name. "No" only dismisses the
     * dialog, and "Yes" goes through finishApplication, so the process is killed.
     */
    public static void exitApplication() {
        Logger.d("exitApplication");
        if(UnityPlayer.currentActivity!=null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(UnityPlayer.currentActivity)
                            .setTitle(ResUtil.getStringWithUnityContext("netgame_string_exit_tip"))
                            .setNegativeButton(ResUtil.getStringWithUnityContext("netgame_string_exit_no"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(ResUtil.getStringWithUnityContext("netgame_string_exit_yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishApplication();
                                }
                            })
                            .create().show();
                }
            });
        }
    }

    /**
     * Only writes a log line; no push registration happens here.
     */
    public static void registerXGPush(){
        Logger.d("registerXGPush");
    }

    /**
     * Uses the application context rather than the activity. The push service class is set up
     * first, then the intent service class that will receive push events.
     */
    public static void initGeTuiSDK(){
        Logger.d("initGeTuiSDK");
        PushManager.getInstance().initialize(UnityPlayer.currentActivity.getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(UnityPlayer.currentActivity.getApplicationContext(), GetuiIntentService.class);
    }

    /**
     * Example result: brand "Acme", model "X1" on API level 30 gives "Acme_X1_SDK-30".
     */
    public static String getPhoneMsg()
    {
        return Build.BRAND + "_"+Build.MODEL+"_"+"SDK-"+Build.VERSION.SDK_INT;
    }

    public static String getPhoneModel(){
        return Build.BRAND + "_" + Build.MODEL;
    }

    public static void showToast(String msg) {
        CommonUtil.showToast(msg);
    }

    public static  void installApk(String path) {
        PermissionUtil.getInstance().askForInstallApk(path);
    }

    /**
     * Returns versionName from the manifest. It returns null when there is no current activity or
     * the package lookup fails.
     */
    public static String getVersion() {
        if (UnityPlayer.currentActivity == null) {
            return null;
        }
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        PackageInfo packageInfo = null;
        String version = null;
        try {
            packageInfo = packageManager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns one of "NONE", "WIFI", "_2G", "_3G" or "_4G". "NONE" covers a missing activity, a
     * missing ConnectivityManager and no active network.
     */
    public static String getCurrentNetType(){
        if(UnityPlayer.currentActivity==null){
            return "NONE";
        }
        String result = "NONE";
        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = null;
        if (cm != null) {
            netWorkInfo = cm.getActiveNetworkInfo();
        }
        if (netWorkInfo != null) {
            // Any active type other than Wi-Fi and mobile, such as Ethernet, also ends up in the
            // 4G branch below.
            if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = "WIFI";
            }
            else {
                if(netWorkInfo.getType()==ConnectivityManager.TYPE_MOBILE){
                    // Listed 2G and 3G subtypes return straight from the method. Every other
                    // subtype breaks out of the switch and falls to the 4G assignment.
                    switch (netWorkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            return "_2G";
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "_3G";
                    }
                }
                // any other non-wifi connection is reported as 4G
                result = "_4G";
            }
        }
        return result;
    }
    /**
     * Reports the last value that BatteryReceiver stored. It stays at that field's default until
     * the receiver has run.
     */
    public static int getCurBattery(){
        return BatteryReceiver.curBattery;
    }

    /**
     * Gives a 0 to 4 bar count. It is 0 when there is no network.
     */
    public static int getSignalStr(){
        String netType =getCurrentNetType();
        int realSignalStr = 0;
        if(netType.equals("_2G") ||netType.equals("_3G") || netType.equals("_4G")) {
            // Treats the stored strength as out of 100 and scales it by 6, truncating, then caps
            // the result at 4. For example, 50 gives 3, 70 gives 4.2 and so 4, and 90 gives 5.4,
            // which is capped to 4.
            realSignalStr = (int)(GsmSignalStrListener.curSignalStr/100f *6);
            if(realSignalStr>4){
                realSignalStr = 4;
            }
        }else  if(netType.equals("WIFI")){
            realSignalStr = WifiSignalStrUtil.getWifiSignalStr();
        }
        return realSignalStr;
    }

    /**
     * Looks up the string resource named app_name in the given context. It returns "" if the
     * lookup or getString fails.
     */
    public static String getAppName(Context context) {
        try {
            return context.getString(ResUtil.getStringIdByName("app_name", context));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The value comes from Norvofen's uuid, not from telephony.
     */
    public static String getIMEI(){
        return Norvofen.getInstance().getUuid();
    }

    /**
     * Returns "" when there is no current activity, because the resulting exception is caught
     * here.
     */
    public static String getPackageName(){
        try {
            return UnityPlayer.currentActivity.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Cache for getCurUseMemorySize in bytes. 0 means not yet read, so a failed read is tried
     * again on the next call.
     */
    static long totalMemory = 0;
    /**
     * Reads only the first line of /proc/meminfo, where the kernel lists MemTotal in kB. All
     * non-digits are stripped and the rest is multiplied by 1024. For example, "MemTotal: 2000000
     * kB" gives 2048000000 bytes.
     */
    public static long getSubMemoryLine(){
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 2048);
            String line = reader.readLine();
            line = line.substring(line.indexOf("MemTotal:"));
            reader.close();
            long totalMem = Integer.parseInt(line.replaceAll("\\D+",""))*1024l;
            Logger.d("getSubMemoryLine:"+totalMem);
            return totalMem;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Used memory is worked out as the cached kernel total minus ActivityManager's availMem. If
     * the total could not be read, the result is negative.
     */
    public static long getCurUseMemorySize(){
        if(totalMemory==0){
            totalMemory = getSubMemoryLine();
        }
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Logger.d("手机总内存：" + totalMemory + "  当前可用内存：" + memoryInfo.availMem);
        return totalMemory - memoryInfo.availMem;
    }


    /**
     * Returns "" when there is no activity or getExternalFilesDir returns null, because the
     * resulting exception is caught.
     */
    public static String getSDCardPath(){
        try {
            return UnityPlayer.currentActivity.getExternalFilesDir(null).getPath();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public static String getPersistentDataPath(){
        return CommonUtil.getAppDataDir();
    }
    public static String getPrivateDataPath(String rootPath){
        return CommonUtil.getPrivateDataPath(rootPath);
    }

    public static boolean isIL2CppEnable()
    {
        return IL2CppHook.enable;
    }

    /**
     * Builds an input string from several parts: the Norvofen uuid, the literal "35", thirteen
     * digits that are each a Build field's length mod 10, and the secure ANDROID_ID. It hashes
     * this with MD5 and returns 32 uppercase hex characters. The result changes if any of these
     * inputs change.
     */
    public static String getAndroidID(){
        String identify = getIMEI();
        identify = identify + "35" +
                Build.BOARD.length()%10+ Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                Build.USER.length()%10 ;
        identify = identify + Secure.getString(UnityPlayer.currentActivity.getContentResolver(),Secure.ANDROID_ID);
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(identify.getBytes(), 0, identify.length());
        byte p_md5Data[] = m.digest();
        String android_id = new String();
        for (int i = 0; i < p_md5Data.length; i++)
        {
            // The mask turns the signed byte into 0 to 255. Values up to 0xF get a leading zero so
            // each byte always takes two hex digits; for example, 10 becomes "0a" and 243 becomes
            // "f3".
            int b = (0xFF & p_md5Data[i]);
            if (b <= 0xF)
            {
                android_id += "0";
            }
            android_id += Integer.toHexString(b);
        }
        return android_id.toUpperCase();
    }

    /**
     * Returns false both in manual mode and when the brightness mode setting does not exist.
     */
    public static boolean isAutoBrightness() {
        boolean autoBrightness = false;
        ContentResolver contentResolver=UnityPlayer.currentActivity.getContentResolver();
        try {
            if (android.provider.Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                autoBrightness = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoBrightness;
    }

    /**
     * Reads the system brightness setting rather than this window's brightness. It returns 0 if
     * the read fails.
     */
    public static int getScreenBrightness() {
        int screenBrightness = 0;
        ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
        try {
            screenBrightness = android.provider.Settings.System.getInt(contentResolver,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenBrightness;
    }

    /**
     * The target value is set on the ChangeBrightness runnable before it is posted, so the UI
     * thread sees it when the runnable runs.
     */
    public static void setBrightness(int brightValue) {
        Logger.d("设置亮度" + brightValue);
        Activity activity = UnityPlayer.currentActivity;
        ChangeBrightness changeBrightness = new ChangeBrightness();
        changeBrightness.brightness = brightValue;
        activity.runOnUiThread(changeBrightness);
    }

    /**
     * Writes the global system setting, not just this app's window. On newer Android versions this
     * needs the WRITE_SETTINGS permission to be granted.
     */
    public static void stopAutoBrightness() {
        ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
        android.provider.Settings.System.putInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public static void startAutoBrightness() {
        ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
        android.provider.Settings.System.putInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /**
     * Writes the system brightness value and then notifies observers of that setting's URI, so
     * listeners pick up the change.
     */
    public static void saveBrightness(int brightness) {
        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
        android.net.Uri uri = android.provider.Settings.System
                .getUriFor("screen_brightness");
        android.provider.Settings.System.putInt(resolver, "screen_brightness", brightness);
        resolver.notifyChange(uri, null);
    }

    public static void openAvatarSelect(){
        AvatarUtils.showAvatarSelect();
    }

    /**
     * Passes null for both of the first two arguments, so the request carries only the permission
     * name.
     */
    public static void requestPermission(String permission){
        PermissionUtil.getInstance().askForPermission(null,null,permission);
    }

    public static boolean judgmentPermission(String permission){
        return PermissionUtil.getInstance().judgmentPermission(permission);
    }

    /**
     * Must be forwarded from the host activity's onActivityResult for the avatar picker started by
     * openAvatarSelect to get its result.
     */
    public static void onActivityResult(int reqCode, int respCode, Intent data){
        AvatarUtils.onActivityResult(reqCode,respCode,data);
    }

    public static void webViewShow(int x, int y, int w, int h) {
        LiteWebView.getInstance().show(x, y, w, h);
    }

    /**
     * Takes left, top, right and bottom, but passes them on reordered as top, bottom, left and
     * right.
     */
    public static void webViewShowPadding(int left, int top, int right, int bottom) {
        LiteWebView.getInstance().showPadding(top, bottom, left, right);
    }

    public static void webViewLoadUrl(String url) {
        LiteWebView.getInstance().loadUrl(url);
    }

    public static void webViewClose() {
        LiteWebView.getInstance().close();
    }

    public static void webViewCallJs(String functionName, String args) {
        LiteWebView.getInstance().callJs(functionName, args);
    }

    public static boolean useJoymengLogin(){
        return NetSDK.getInstance().isUseNORVOFEN();
    }

    public static boolean autoShowSDKLogin()
    {
        return NetSDK.getInstance().isAutoLogin();
    }

    public static void runSDKExtension(String key,String info)
    {
        NetSDK.getInstance().runExtension(key,info);
    }

    public static void runSDKExtensionInternal(String key,String info)
    {
        NetSDK.getInstance().runExtensionInternal(key,info);
    }

    public static void sdkQuit()
    {
        NetSDK.getInstance().quit();
    }

    public static void sdkLogin()
    {
        NetSDK.getInstance().login();
    }

    public static void sdkLogout()
    {
        NetSDK.getInstance().logout();
    }

    public static void sdkChagneAccount()
    {
        NetSDK.getInstance().switchAccount();
    }

    /**
     * Role creation, data submission and role upgrade all forward their info string to the same
     * setLoginInfo call.
     */
    public static void sdkCreateRole(String info)
    {
        NetSDK.getInstance().setLoginInfo(info);
    }

    public static void sdkSubmitData(String info)
    {
        NetSDK.getInstance().setLoginInfo(info);
    }

    public static void sdkUpgradeRoleinfo(String info)
    {
        NetSDK.getInstance().setLoginInfo(info);
    }

    /**
     * Calls the SDK's onCreate with a null argument.
     */
    public static void sdkInit()
    {
        NetSDK.getInstance().onCreate(null);
    }

    public static void sdkCharge(String info)
    {
        NetSDK.getInstance().pay(info);
    }

    public static void sdkAppendConfig(String key, String config)
    {
        NetSDK.getInstance().appendConfig(key,config);
    }

    /**
     * Fixed integer codes for SDK events. They are not consecutive: 20005 is absent, and
     * KEY_UPGRADEROLEINFO is 20007 although it is declared after 20008.
     */
    public static final int KEY_LOGIN = 20000;
    public static final int KEY_LOGOUT = 20001;
    public static final int KEY_CHANGEACCOUNT = 20002;
    public static final int KEY_CREATEROLE = 20003;
    public static final int KEY_SUBMITDATA = 20004;
    public static final int KEY_INIT = 20006;
    public static final int KEY_CHARGE = 20008;
    public static final int KEY_UPGRADEROLEINFO = 20007;
    public static final int KEY_SHARETOWX = 20009;
}
