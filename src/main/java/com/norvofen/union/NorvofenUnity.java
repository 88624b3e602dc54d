/*
 * Static bridge that the host game calls to drive a platform SDK through one shared
 * NorvofenAdapter. An init overload runs signature processing, may request overlay and runtime
 * permissions depending on config flags, then creates the adapter from the application context
 * once permissions succeed. After that, login, payment, account, toolbar, extension and Activity
 * lifecycle calls are forwarded to the adapter; most forwarders only log when it is absent. State
 * is shared through static fields: mAppContext, mAdapter and activityInstance here, plus the
 * permission flags on Norvofen. destroy drops the adapter and context, so later calls do nothing
 * until init runs again.
 */
package com.norvofen.union;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.norvofen.union.biz.InitLogBiz;
import com.norvofen.union.permission.FloatTool;
import com.norvofen.union.permission.PermissionTool;
import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.util.PropertyUtil;
import com.norvofen.union.util.SignTool;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NorvofenUnity
{
    private static final String TAG = "NorvofenUnity";
    /**
     * Application context set by init_process and read by getUuid and login; it is null before
     * init and after destroy.
     */
    private static Context mAppContext = null;
    /**
     * Single adapter instance, created lazily in init_process and reused by a repeated init;
     * destroy resets it to null so the next init builds a new one.
     */
    private static NorvofenAdapter mAdapter = null;
    /**
     * Last Activity passed to init; activityResult and onRequestPermissionsResult hand it to
     * PermissionTool and FloatTool. destroy does not clear it.
     */
    public static Activity activityInstance = null;
    /**
     * One main-looper Handler per Activity, created on first use by getHandler; entries are not
     * removed in this class.
     */
    private static final HashMap<Activity, Handler> handlers = new HashMap<Activity, Handler>();

    /**
     * Message.what value that getHandler's handler turns into the blocking warning dialog.
     */
    private final static int show_warning_page = 1;

    /**
     * Endpoint values filled in by setUrl from a JSON string.
     */
    public static String productlist = "";
    public static String order = "";
    public static String notify = "";
    public static String ProductListFilePath = "";
    public static String ProductListData = "";

    /**
     * Keys are read in a fixed order and getString throws on a missing key, so an update can be
     * partial: for {"productlist":"a","order":"b"}, productlist becomes "a" and order becomes "b",
     * while notify and ProductListFilePath keep their old values and the exception is only
     * printed.
     */
    public static void setUrl(String url){
        NorvofenAdapter.ShowLog(TAG, "执行 setUrl()");
        try {
            JSONObject rjson = new JSONObject(url);
            productlist = rjson.getString("productlist");
            order = rjson.getString("order");
            notify = rjson.getString("notify");
            ProductListFilePath = rjson.getString("ProductListFilePath");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: signing runs first, activityInstance is recorded, the overlay request is
     * started without waiting, and adapter creation then happens either right away or only once
     * PermissionTool reports success.
     */
    public static void init(final Activity activity, final boolean isFullScreen, final boolean isLandScape, final NorvofenListener listener)
    {

        // 处理签名
        SignTool.ProcessSign(activity);

        NorvofenAdapter.ShowLog(TAG, "执行 init() 1");
        activityInstance = activity;

        // Wraps the real initialisation so that the permission and no-permission paths both end in
        // the same init_process call.
        PermissionTool.PermissionCallBack permissionCall = new PermissionTool.PermissionCallBack()
        {
            @Override
            public void Success()
            {
                NorvofenAdapter.ShowLog(TAG, "PermissionCallBack -> Success");
                init_process( activity, isFullScreen, isLandScape, listener);
            }
        };

        // 是否请求显示在其它应用的上层
        Norvofen.RequestFloatPermission = (PropertyUtil.getConfig(activity, "RequestFloatPermission","false").trim().equals("true"));
        // The flag is true only when the trimmed config value equals "true" exactly, so "True" or
        // "yes" count as false. It is stored on Norvofen because activityResult checks it later.
        if(Norvofen.RequestFloatPermission)
        {
            // The overlay request does not gate initialisation; init continues whatever the user
            // chooses.
            FloatTool.RequestOverlayPermission(activity);
        }

        // 是否请求权限
        Norvofen.RequestPermission = (PropertyUtil.getConfig(activity, "RequestPermission","false").trim().equals("true"));
        if(Norvofen.RequestPermission)
        {
            // If PermissionTool never invokes Success, the adapter is never created and every
            // later forwarder finds mAdapter null.
            PermissionTool.Request(activity, permissionCall);
        }
        else
        {
            // Calling Success directly makes initialisation synchronous when runtime permissions
            // are not requested.
            permissionCall.Success();
        }

    }


    /**
     * The application context is kept rather than the Activity. If NorvofenAdapter.create returns
     * null, mAdapter stays null, so a later init tries to create it again.
     */
    private static void init_process(Activity activity, boolean isFullScreen, boolean isLandScape, NorvofenListener listener)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 init_process()");

        mAppContext = activity.getApplicationContext();
        
        if (mAdapter == null) {
            mAdapter = NorvofenAdapter.create(mAppContext);
        }
        
        if (mAdapter != null) {
            mAdapter.init( activity, listener, isFullScreen, isLandScape );
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * Same flow as the listener overload, but the adapter receives a callback name string instead
     * of a listener object.
     */
    public static void init(final Activity activity, final boolean isFullScreen, final boolean isLandScape, final String unityCallbackName)
    {
        // 处理签名
        SignTool.ProcessSign(activity);

        NorvofenAdapter.ShowLog(TAG, "执行 init() 2");
        activityInstance = activity;

        PermissionTool.PermissionCallBack permissionCall = new PermissionTool.PermissionCallBack()
        {
            @Override
            public void Success()
            {
                NorvofenAdapter.ShowLog(TAG, "PermissionCallBack -> Success");
                init_process( activity, isFullScreen, isLandScape, unityCallbackName);
            }
        };

        // 是否请求显示在其它应用的上层
        Norvofen.RequestFloatPermission = (PropertyUtil.getConfig(activity, "RequestFloatPermission","false").trim().equals("true"));
        if(Norvofen.RequestFloatPermission)
        {
            FloatTool.RequestOverlayPermission(activity);
        }

        // 是否请求权限
        Norvofen.RequestPermission = (PropertyUtil.getConfig(activity, "RequestPermission","false").trim().equals("true"));
        if(Norvofen.RequestPermission)
        {
            PermissionTool.Request(activity, permissionCall);
        }
        else
        {
            permissionCall.Success();
        }
    }

    private static void init_process(Activity activity, boolean isFullScreen, boolean isLandScape, String unityCallbackName)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 init_process()");
        // Init-log steps "3" and "4" are recorded around adapter setup; login adds step "5".
        addInitLog(activity, "3");

        mAppContext = activity.getApplicationContext();
        
        if (mAdapter == null) {
            mAdapter = NorvofenAdapter.create(mAppContext);
        }
        
        if (mAdapter != null) {
            mAdapter.init( activity, isFullScreen, isLandScape, unityCallbackName);
        } else {
            NorvofenAdapter.ShowLog(TAG, "执行 mAdapter == null");
        }

        addInitLog(activity, "4");
    }

    public static void login()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 login()");
        // mAppContext is null here if login runs before init has finished.
        addInitLog(mAppContext, "5");
        if (mAdapter != null) {
            mAdapter.login();
        } else {
            NorvofenAdapter.ShowLog(TAG, "执行 mAdapter == null");
        }
    }

    /**
     * The string is passed to the adapter unchanged, and it is also written to the log in full.
     */
    public static void setCommon(String strCommon)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 setCommon()" + strCommon);
        if (mAdapter != null) {
            mAdapter.setCommon( strCommon );
        } else {
            NorvofenAdapter.ShowLog(TAG, "执行 mAdapter == null");
        }
    }

    public static void switchAccount()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 switchAccount()");
        if (mAdapter != null) {
            mAdapter.switchAccount();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void logout()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 logout()");
        if (mAdapter != null) {
            mAdapter.logout();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void quit()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 quit()");
        if (mAdapter != null) {
            mAdapter.quit();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * payInfo is passed through unchanged and also appears in full in the log line.
     */
    public static void pay(String payInfo)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 pay()" + payInfo);
        if (mAdapter != null) {
            mAdapter.pay(payInfo);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void start()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 start()");
        if (mAdapter != null) {
            mAdapter.onStart();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void restart()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 restart()");
        if (mAdapter != null) {
            mAdapter.onRestart();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void resume(Activity act)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 resume()");
        if (mAdapter != null) {
            mAdapter.onResume(act);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void pause()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 pause()");
        if (mAdapter != null) {
            mAdapter.onPause();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void stop()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 stop()");
        if (mAdapter != null) {
            mAdapter.onStop();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void destroy()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 destroy()");
        if (mAdapter != null) {
            mAdapter.onDestroy();
            // Clearing the reference makes every later forwarder a logged no-op and lets a
            // following init create a fresh adapter; activityInstance and the Norvofen flags are
            // kept.
            mAdapter = null;
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
        mAppContext = null;
        NorvofenAdapter.ShowLog(TAG, "Norvofen destroy()");
    }

    /**
     * Unlike most forwarders, this method and the two after it log nothing when the adapter is
     * absent; the call is simply dropped.
     */
    public static void finish()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 finish()");
        if (mAdapter != null) {
            mAdapter.finish();
        }
    }

    public static void onCreate(Bundle savedInstanceState)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 onCreate()");
        if (mAdapter != null) {
            mAdapter.onCreate( savedInstanceState );
        }
    }

    public static void attachBaseContext(Context context)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 attachBaseContext()");
        if (mAdapter != null) {
            mAdapter.attachBaseContext( context );
        }
    }

    public static void newIntent(Intent intent)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 newIntent()");
        if (mAdapter != null) {
            mAdapter.onNewIntent( intent );
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * Each result is offered first to PermissionTool, then to FloatTool, then to the adapter, so
     * all three can see the same requestCode. The two tool calls depend on flags that init sets.
     */
    public static void activityResult( int requestCode, int resultCode, Intent data )
    {
        NorvofenAdapter.ShowLog(TAG, "执行 activityResult()");

        // 处理权限相关请求结果
        if(Norvofen.RequestPermission && activityInstance != null)
        {
            PermissionTool.onActivityResult(activityInstance, requestCode, resultCode, data);
        }

        // 处理悬浮窗权限相关请求
        if(Norvofen.RequestFloatPermission && activityInstance != null)
        {
            FloatTool.onActivityResult(requestCode,resultCode,data,activityInstance);
        }

        if (mAdapter != null) {
            mAdapter.onActivityResult( requestCode, resultCode, data );
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void onConfigurationChanged(Configuration newConfig)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 onConfigurationChanged()");
        if (mAdapter != null) {
            mAdapter.onConfigurationChanged( newConfig );
        } else {
            NorvofenAdapter.ShowLog(TAG, " mAdapter == null");
        }
    }

    /**
     * Runtime permission results reach PermissionTool before the adapter, which is how the pending
     * init callback can be completed.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 onRequestPermissionsResult()");

        // 处理权限相关请求结果
        if(Norvofen.RequestPermission && activityInstance != null)
        {
            PermissionTool.onRequestPermissionsResult(activityInstance, requestCode, permissions, grantResults);
        }

        if (mAdapter != null) {
            mAdapter.onRequestPermissionsResult( requestCode, permissions, grantResults);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void showToolbar()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 showToolbar()");
        if (mAdapter != null) {
            mAdapter.showToolbar();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void hideToolbar()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 hideToolbar()");
        if (mAdapter != null) {
            mAdapter.hideToolbar();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    //从配置文件取值
    public static String getConfig(Context context, String name, String defval)
    {
        // name must not be null. DEVICE_PARAM is answered by Norvofen, not read from the config file.
        if(name.equals("DEVICE_PARAM"))
        {
            // This name is not looked up in the config file.
            return Norvofen.getDeviceParam(context,defval);
        }

        // Any other name is looked up through PropertyUtil, with defval passed along as the
        // fallback, and the result is logged.
        String configTxt = PropertyUtil.getConfig(context, name, defval);
        NorvofenAdapter.ShowLog(TAG, "执行 getConfig()" + name + " ---> " + configTxt);
        return configTxt;
    }

    //extension
    public static void extension(String action, String json)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 extension()");
        if (mAdapter != null) {
            mAdapter.extension(action, json);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    public static void onBackPressed()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 onBackPressed()");
        if (mAdapter != null)
        {
            mAdapter.onBackPressed();
        } else
        {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * Without an adapter the method returns true, which Android treats as the key event being
     * consumed.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 onKeyDown()");
        if (mAdapter != null)
        {
            return mAdapter.onKeyDown(keyCode, event);
        } else
        {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
        return true;
    }

    public static void onSaveInstanceState(Bundle outState)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 onSaveInstanceState()");
        if (mAdapter != null)
        {
            mAdapter.onSaveInstanceState(outState);
        } else
        {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /*-------------------基础方法---------------------------*/
    public void setUuid(String uuid){
        NorvofenAdapter.ShowLog(TAG, "执行 setUuid()");
        // Any non-empty value stored here takes precedence over the device-derived id in both
        // getUuid and getUuidByActivity.
        Norvofen.defaultUuid = uuid;
    }

    /**
     * Builds a device id from the IMEI-style device id, the SIM serial and ANDROID_ID. It uses
     * mAppContext, so a call before init throws inside the try and returns the fallback.
     */
    public static String getUuid()
    {
        NorvofenAdapter.ShowLog(TAG, "执行 getUuid()");
        if(Norvofen.defaultUuid != null && !Norvofen.defaultUuid.equals("")){
            return Norvofen.defaultUuid;
        }

        // Returned unchanged when any step below throws, for example a SecurityException without
        // phone-state permission or a missing context; the exception is swallowed.
        String uniqueId = "00000000-0000-0000-ffff-000000000000";
        try
        {
            final TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null result into the text "null", which is then hashed
            // like any other string.
            String tmDevice = "" + tm.getDeviceId();
            NorvofenAdapter.ShowLog(TAG, "tmDevice >>" + tmDevice);

            String tmSerial = "" + tm.getSimSerialNumber();
            NorvofenAdapter.ShowLog(TAG,"tmSerial >>" + tmSerial);

            String androidId = "" + Settings.Secure.getString(mAppContext.getContentResolver(),Settings.Secure.ANDROID_ID);
            NorvofenAdapter.ShowLog(TAG,"androidId >>" + androidId);

            // The most significant 64 bits are androidId.hashCode() sign-extended. The least
            // significant 64 bits hold the device hash in the upper half and the serial hash in
            // the lower half. The mask stops a negative serial hash from sign-extending: a hash of
            // -1 would otherwise OR 0xFFFFFFFFFFFFFFFF over the device bits, but masked it
            // contributes only 0x00000000FFFFFFFF.
            UUID deviceUuid = new UUID(androidId.hashCode(),((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
            uniqueId = deviceUuid.toString();
        }
        catch (Exception ex){
        }
        NorvofenAdapter.ShowLog(TAG,"uniqueId >>" + uniqueId);
        return uniqueId;
    }

    /**
     * Same derivation as getUuid, but it reads services from the given Activity, so it works
     * before init has set mAppContext.
     */
    public static String getUuidByActivity(Activity mActivity)
    {
        NorvofenAdapter.ShowLog(TAG, "执行 getUuidByActivity()");
        if(Norvofen.defaultUuid != null && !Norvofen.defaultUuid.equals("")){
            return Norvofen.defaultUuid;
        }

        // Fallback returned when the lookup below throws.
        String uniqueId = "00000000-0000-0000-ffff-000000000000";
        try
        {
            final TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice = "" + tm.getDeviceId();
            NorvofenAdapter.ShowLog(TAG, "tmDevice >>" + tmDevice);

            String tmSerial = "" + tm.getSimSerialNumber();
            NorvofenAdapter.ShowLog(TAG,"tmSerial >>" + tmSerial);

            String androidId = "" + Settings.Secure.getString(mActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
            NorvofenAdapter.ShowLog(TAG,"androidId >>" + androidId);

            // Same bit layout as getUuid: the ANDROID_ID hash fills the high half, and the device
            // and serial hashes share the low half.
            UUID deviceUuid = new UUID(androidId.hashCode(),((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
            uniqueId = deviceUuid.toString();
        }
        catch (Exception ex){
        }
        NorvofenAdapter.ShowLog(TAG,"uniqueId >>" + uniqueId);
        return uniqueId;
    }

    public static void addInitLog(Context context, String type)
    {
        // Forwards the step marker to the InitLogBiz instance obtained for the given context.
        InitLogBiz.getInstance(context).addInitLog(type);
    }

    public static boolean sendBasicParams(Context context)
    {
        return true;
    }

    /**
     * Builds a Handler lazily on the Activity's main looper and caches it per Activity, so
     * messages always reach the UI thread.
     */
    private static Handler getHandler(final Activity act) {
        Handler mHandler = handlers.get(act);
        if (mHandler == null) {
            mHandler = new Handler(act.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case show_warning_page:
                            // The obj field must hold a String, since it is cast without a type
                            // check.
                            String showMsg = (String) msg.obj;
                            exit(act, showMsg);
                            break;
                        default:
                            break;
                    }
                }
            };
            handlers.put(act, mHandler);
        }
        return mHandler;
    }

    /**
     * Shows a blocking notice whose only button ends the app. The context must be an Activity
     * because of the cast in onClick; getHandler always passes one.
     */
    private static void exit(final Context context, String showMsg) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(showMsg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,    int which) {
                        ((Activity) context).finish();
                        // After finishing the Activity, System.exit(0) terminates the whole
                        // process, so no further lifecycle forwarding happens.
                        System.exit(0);
                    }
                }).create();
        // Both settings are needed: one stops taps outside the dialog and the other stops the back
        // key, leaving the button as the only way to dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

}
