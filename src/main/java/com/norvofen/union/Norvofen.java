/*
 * Provides the single process-wide entry point that a game calls for channel operations such as
 * login, payment, account switching, toolbars and Activity lifecycle events. init reads config
 * flags and may request overlay and runtime permissions; only when the permission callback's
 * Success fires does init_process build the NorvofenAdapter from the application context and hand
 * it the caller's listener. Nearly every later method just forwards to that adapter, or logs
 * "mAdapter == null" when init has not finished or destroy has run. Call order therefore matters:
 * init before login or pay, and destroy last. Static helpers read config values and device
 * identifiers, and getUuid(Context) prefers a value set by the caller over one hashed from
 * telephony data and the Android ID.
 */
package com.norvofen.union;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.norvofen.union.extend.util.UTDid;
import com.norvofen.union.permission.FloatTool;
import com.norvofen.union.permission.PermissionTool;
import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.util.MacTool;
import com.norvofen.union.util.PropertyUtil;
import com.norvofen.union.util.SignTool;

import java.util.Map;
import java.util.UUID;

/**
 * 渠道管理类。
 * <p>
 * 用户调用SDK的所有接口均要在Ltsdk.getInstance()返回的对象中完成。
 */
public class Norvofen {

    private static final String TAG = "Norvofen";

    /**
     * 统一注册SDK版本号。
     */
    public static final String VERSION = "v2020-03-28 10.03";

    /**
     * 内部使用的Ltsdk单例对象。
     */
    private static Norvofen mInstance = null;

    /**
     * 是否需要Android6动态权限请求
     */
    static public boolean RequestPermission = true;
    /**
     * 是否需要Float权限请求
     */
    static public boolean RequestFloatPermission = true;

    /**
     * 是否打印日志
     */
    static public boolean ShowLog = true;

    /**
     * 用户设置的uuid
     */
    static public String defaultUuid = "";

    /**
     * Private, so instances come only from getInstance.
     */
    private Norvofen() {
    }

    /**
     * Creates the instance on first use. After destroy clears mInstance, the next call builds a
     * fresh object whose mAdapter is null, so init must run again before any forwarding does
     * anything.
     */
    public static Norvofen getInstance() {
        if (mInstance == null)
            mInstance = new Norvofen();
        return mInstance;
    }

    /**
     * 启动logo展示
     *
     * @param act      Activity对象
     * @param callback Logo事件回调
     */
    public void startLogo(final Activity act, final LogoCallBack callback) {
        // Passing null leaves the display time to the platform_logo_showtime config, whose default
        // "0" skips the logo and ends it at once.
        startLogo(act, callback, null);
    }

    /**
     * 启动logo展示
     *
     * @param act            Activity对象
     * @param callback       Logo事件回调
     * @param logo_showtime: logo展示时间；优先读取本参数设置，如果未设置再读取配置文件。单位：毫秒; 默认为0，不显示logo。
     */
    public void startLogo(final Activity act, final LogoCallBack callback, String logo_showtime) {

        // A missing image name defaults to "", which turns the logo off below. The background
        // colour defaults to opaque white.
        String name = PropertyUtil.getConfig(act, "platform_logo_img", "");
        String bgcolor = PropertyUtil.getConfig(act, "platform_logo_bgcolor", "#ffffffff");
        String showtime = PropertyUtil.getConfig(act, "platform_logo_showtime", "0");
        // A non-empty argument overrides the config value. For example, "2000" wins over a
        // configured "5000".
        if (logo_showtime != null && !logo_showtime.equals("")) {
            showtime = logo_showtime;
        }

        boolean canshowlogo = true;
        // If any of the three values is empty, nothing is parsed and the method goes straight to
        // the immediate endLogo at the bottom.
        if ("".equals(name) || "".equals(bgcolor) || "".equals(showtime)) {
            canshowlogo = false;
        }
        // The colour must be written as "#" plus hex digits, because substring(1) below removes
        // exactly that first character.
        if (bgcolor.startsWith("#") == false) {
            canshowlogo = false;
        }
        try {
            if (canshowlogo) {
                // Strips one trailing image extension so the config name matches a drawable
                // resource name; for example, "logo.png" becomes "logo". getIdentifier returns 0
                // when no drawable has that name.
                name = name.replaceFirst("(\\.png|\\.jpg|\\.bmp|\\.gif)$", "");
                final int logoImg = act.getResources().getIdentifier(name, "drawable", act.getPackageName());
                bgcolor = bgcolor.substring(1);
                // Parses as long and then narrows to int, so an eight-digit ARGB value keeps its
                // bit pattern. For example, "ffffffff" is 4294967295 as a long and becomes -1 as
                // an int, a value Integer.parseInt would reject as out of range. A malformed
                // colour or showtime throws NumberFormatException, which the catch below turns
                // into an immediate endLogo.
                final int logoBgcolor = (int) Long.parseLong(bgcolor, 16);
                final int logoShowtime = Integer.parseInt(showtime);

                // The logo shows only when a drawable was found and the time is positive.
                // Otherwise control falls through to the immediate endLogo.
                if (logoImg > 0 && logoShowtime > 0) {
                    // Both callbacks run on the main looper. showLogo is queued with no delay and
                    // endLogo after logoShowtime milliseconds, so "3000" keeps the logo up for
                    // about three seconds.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.showLogo(logoImg, logoBgcolor);
                        }
                    }, 0);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.endLogo();
                        }
                    }, logoShowtime);

                    // Returning here skips the endLogo at the bottom. Because nothing after the
                    // two posts can throw, the callback gets endLogo once on every path.
                    return;
                }
            }
        } catch (Exception ex) {
            Log.e("Norvofen", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        // Reached when the config disables the logo, a value fails to parse, or the drawable or
        // time is invalid. In those cases endLogo runs synchronously on the caller's thread.
        callback.endLogo();
    }

    /**
     * 渠道SDK初始化。
     * <p>
     * 根据配置先请求悬浮窗权限和动态权限，权限通过后再执行实际初始化。
     *
     * @param act            Activity对象
     * @param listener       初始化结果回调
     * @param isFullScreen   是否需要全屏显示
     * @param isLandScape    是否横屏显示
     */
    public void init(final Activity act, final NorvofenListener listener, final boolean isFullScreen, final boolean isLandScape) {
        //检测签名
        SignTool.ProcessSign(act);

        NorvofenAdapter.ShowLog(TAG, "执行 init()");
        // Kept so that activityResult and onRequestPermissionsResult can pass results to the
        // permission tools with the Activity that made the request.
        activityInstance = act;

        // 权限检查
        PermissionTool.PermissionCallBack permissionCall = new PermissionTool.PermissionCallBack() {
            @Override
            public void Success() {
                NorvofenAdapter.ShowLog(TAG, "PermissionCallBack -> Success");

                init_process(act, listener, isFullScreen, isLandScape);
            }
        };


        // 权限请求
        {
            // The config value replaces the static default; anything other than "true" after
            // trimming, including a missing key, turns the flag off. The overlay request does not
            // gate initialisation, which continues whatever its result.
            RequestFloatPermission = PropertyUtil.getConfig(act, "RequestFloatPermission", "false").trim().equals("true");
            if (RequestFloatPermission) {
                FloatTool.RequestOverlayPermission(act);
            }

            // When this flag is false, Success is called directly, so init_process finishes before
            // init returns.
            RequestPermission = PropertyUtil.getConfig(act, "RequestPermission", "false").trim().equals("true");
            if (RequestPermission) {
                PermissionTool.Request(act, permissionCall);
            } else {
                //直接回调
                permissionCall.Success();
            }
        }
        // 结束权限请求
    }

    /**
     * Runs once permissions pass. Log markers "3" and "4" bracket adapter setup;
     * NorvofenApplication writes "1" and "2", and login writes "5".
     */
    public void init_process(final Activity act, final NorvofenListener listener, final boolean isFullScreen, final boolean isLandScape) {
        NorvofenAdapter.ShowLog(TAG, "执行 init_process()");

        // The markers are written with the Activity, whereas login writes its marker with the
        // stored application context.
        NorvofenUnity.addInitLog(act, "3");

        // Stored for adapter creation and for login's log call, and cleared by destroy.
        mAppContext = act.getApplicationContext();

        //创建渠道适配对象
        if (mAdapter == null) {
            // The adapter is created only once. A repeated init reuses it but still calls its init
            // again with the new Activity and listener.
            mAdapter = NorvofenAdapter.create(mAppContext);
        }

        //调用渠道适配对象的初始化
        if (mAdapter != null) {
            // The result of create is checked for null. When it is null, this method gives the
            // listener no callback.
            mAdapter.init(act, listener, isFullScreen, isLandScape);
        }

        NorvofenUnity.addInitLog(act, "4");
    }

    /**
     * 开启登录功能。
     */
    public void login() {
        NorvofenAdapter.ShowLog(TAG, "执行 login()");

        // mAppContext is still null here if init_process has not run, and that null is what
        // addInitLog receives.
        NorvofenUnity.addInitLog(mAppContext, "5");

        // Like the forwarders below, this does nothing but log when init has not completed or
        // destroy has run.
        if (mAdapter != null) {
            mAdapter.login();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 设置全局参数。
     *
     * @param info 参数项信息的Map
     */
    public void setCommon(Map<String, String> info) {
        NorvofenAdapter.ShowLog(TAG, "执行 setCommon()");

        if (mAdapter != null) {
            mAdapter.setCommon(info);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 切换账户。
     */
    public void switchAccount() {
        NorvofenAdapter.ShowLog(TAG, "执行 switchAccount()");

        if (mAdapter != null) {
            mAdapter.switchAccount();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 登出。
     */
    public void logout() {
        NorvofenAdapter.ShowLog(TAG, "执行 logout()");

        if (mAdapter != null) {
            mAdapter.logout();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 启动退出功能。
     */
    public void quit() {
        NorvofenAdapter.ShowLog(TAG, "执行 quit()");

        if (mAdapter != null) {
            NorvofenAdapter.ShowLog(TAG, "mAdapter !=null");
            mAdapter.quit();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 启动支付功能。
     *
     * @param info 支付信息Map
     */
    public void pay(Map<String, String> info) {
        NorvofenAdapter.ShowLog(TAG, "执行 pay()");

        if (mAdapter != null) {
            mAdapter.pay(info);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onStart。
     */
    public void start() {
        NorvofenAdapter.ShowLog(TAG, "执行 start()");

        if (mAdapter != null) {
            mAdapter.onStart();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onRestart。
     */
    public void restart() {
        NorvofenAdapter.ShowLog(TAG, "执行 restart()");

        if (mAdapter != null) {
            mAdapter.onRestart();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onResume。
     */
    public void resume(Activity act) {
        // This is the only lifecycle forwarder that passes the Activity on, so the adapter gets
        // the resumed Activity rather than the one given to init.
        NorvofenAdapter.ShowLog(TAG, "执行 resume()");

        if (mAdapter != null) {
            mAdapter.onResume(act);
        } else {
            NorvofenAdapter.ShowLog(TAG, " mAdapter == null");
        }
    }

    /**
     * 转发Activity的onPause。
     */
    public void pause() {
        NorvofenAdapter.ShowLog(TAG, "执行 pause()");

        if (mAdapter != null) {
            mAdapter.onPause();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onStop。
     */
    public void stop() {
        NorvofenAdapter.ShowLog(TAG, "执行 stop()");

        if (mAdapter != null) {
            mAdapter.onStop();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 销毁渠道适配对象及单例。
     */
    public void destroy() {
        NorvofenAdapter.ShowLog(TAG, "执行 destroy()");

        // onDestroy runs before the references are cleared. Callers that still hold the old object
        // afterwards reach a null adapter, and getInstance returns a new object.
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter = null;
        }
        mAppContext = null;
        mInstance = null;

        NorvofenAdapter.ShowLog(TAG, "Norvofen destroy()");
    }

    /**
     * Unlike destroy, this forwards finish but keeps the adapter and the instance in place, so
     * later calls still reach the adapter.
     */
    public void finish() {
        NorvofenAdapter.ShowLog(TAG, "执行 finish()");

        if (mAdapter != null) {
            mAdapter.finish();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onNewIntent。
     */
    public void newIntent(Intent intent) {
        NorvofenAdapter.ShowLog(TAG, "执行 newIntent()");

        if (mAdapter != null) {
            mAdapter.onNewIntent(intent);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onActivityResult。
     */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "执行 activityResult()");

        // The permission tools see each result before the adapter does, and only after init has
        // run with the matching config flag true. The adapter then receives the same result either
        // way.
        if (RequestPermission && activityInstance != null) {
            //处理权限回调结果
            PermissionTool.onActivityResult(activityInstance, requestCode, resultCode, data);
        }
        // This check is independent of the one above, so a single request code can reach both
        // PermissionTool and FloatTool.
        if (RequestFloatPermission && activityInstance != null) {
            //处理悬浮窗权限回调结果
            FloatTool.onActivityResult(requestCode, resultCode, data, activityInstance);
        }

        if (mAdapter != null) {
            mAdapter.onActivityResult(requestCode, resultCode, data);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onConfigurationChanged。
     */
    public void onConfigurationChanged(Configuration newConfig) {
        NorvofenAdapter.ShowLog(TAG, "执行 onConfigurationChanged()");

        if (mAdapter != null) {
            mAdapter.onConfigurationChanged(newConfig);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onRequestPermissionsResult。
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "执行 onRequestPermissionsResult()");

        // Only the runtime-permission tool takes part here; overlay permission results arrive
        // through activityResult instead.
        if (RequestPermission && activityInstance != null) {
            //处理权限回调结果
            PermissionTool.onRequestPermissionsResult(activityInstance, requestCode, permissions, grantResults);
        }

        if (mAdapter != null) {
            mAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 显示悬浮窗。
     */
    public void showToolbar() {
        NorvofenAdapter.ShowLog(TAG, "执行 showToolbar()");

        if (mAdapter != null) {
            mAdapter.showToolbar();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 隐藏悬浮窗。
     */
    public void hideToolbar() {
        NorvofenAdapter.ShowLog(TAG, "执行 hideToolbar()");

        if (mAdapter != null) {
            mAdapter.hideToolbar();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 获取xml里配置的字符串信息
     *
     * @param act    Context对象
     * @param name   字符串的名称
     * @param defval 默认值：如果name传了 DEVICE_PARAM，则为要获取的机器参数类型
     * @return 字符串的值
     */
    public String getConfig(Context act, String name, String defval) {
        // "DEVICE_PARAM" is a reserved name that makes defval the parameter type. For example,
        // getConfig(ctx, "DEVICE_PARAM", "getMac") returns the MAC string instead of a config
        // value and skips the log line below.
        if ("DEVICE_PARAM".equals(name)) {
            return getDeviceParam(act, defval);
        }

        String ret = PropertyUtil.getConfig(act, name, defval);
        NorvofenAdapter.ShowLog(TAG, "执行 getConfig()" + name + " ---> " + ret);

        return ret;
    }

    /**
     * 扩展SDK接口。
     * <p>
     * 接口名称，用于区分数据对应的接口。
     *
     * @param action SDK接口名称
     * @param data   数据
     */
    public void extension(String action, String data) {
        NorvofenAdapter.ShowLog(TAG, "执行 extension()");
        if (mAdapter != null) {
            mAdapter.extension(action, data);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 监控返回键，只在Activity生命周期onBackPressed中调用。
     */
    public void onBackPressed() {
        NorvofenAdapter.ShowLog(TAG, "执行 onBackPressed()");

        if (mAdapter != null) {
            mAdapter.onBackPressed();
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onKeyDown；未初始化时返回true。
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NorvofenAdapter.ShowLog(TAG, "执行 onKeyDown()");
        if (mAdapter != null) {
            // The adapter decides whether the key event counts as consumed.
            return mAdapter.onKeyDown(keyCode, event);
        } else {
            Log.i(TAG, "mAdapter == null");
            // With no adapter, true is returned, which an Activity's onKeyDown reports as the key
            // event being handled.
            return true;
        }
    }

    /**
     * 转发Activity的onSaveInstanceState。
     */
    public void onSaveInstanceState(Bundle outInstanceState) {
        NorvofenAdapter.ShowLog(TAG, "执行 onSaveInstanceState()");

        if (mAdapter != null) {
            mAdapter.onSaveInstanceState(outInstanceState);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 转发Activity的onCreate。
     */
    public void onCreate(Bundle savedInstanceState) {
        NorvofenAdapter.ShowLog(TAG, "执行 onCreate()");

        if (mAdapter != null) {
            mAdapter.onCreate(savedInstanceState);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 只在Activity生命周期attachBaseContext中调用。
     */
    public void attachBaseContext(Context activity) {
        NorvofenAdapter.ShowLog(TAG, "执行 attachBaseContext()");

        if (mAdapter != null) {
            mAdapter.attachBaseContext(activity);
        } else {
            NorvofenAdapter.ShowLog(TAG, "mAdapter == null");
        }
    }

    /**
     * 设置uuid
     */
    public void setUuid(String str) {
        // Stored in a static field, so the value is shared by every instance and used by
        // getUuid(Context). The instance method getUuid(), which delegates to UTDid, ignores it.
        defaultUuid = str;
    }

    /**
     * 获取uuid
     */
    public static String getUuid(Context mAppContext) {
        // A non-empty value set by the caller always wins over the device-derived one.
        if (defaultUuid != null && !defaultUuid.equals("")) {
            return defaultUuid;
        }

        // Returned unchanged if any step below throws, for example when the telephony service is
        // missing or access is refused.
        String uniqueId = "00000000-0000-0000-ffff-000000000000";
        try {
            final TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null result into the text "null" instead of failing on
            // hashCode.
            tmDevice = "" + tm.getDeviceId(); //deviceId
            tmSerial = "" + tm.getSimSerialNumber(); //simSerialNumber
            androidId = "" + Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID); //androidId

            // The high 64 bits come from the Android ID hash, sign-extended. The low 64 bits put
            // the device ID hash in the upper half and the SIM serial hash in the lower half.
            // Masking with 0xffffffffL stops a negative serial hash from spreading into the upper
            // half: -1 stays 0x00000000FFFFFFFF rather than all ones.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
            uniqueId = deviceUuid.toString();
        } catch (Exception ex) {
        }

        return uniqueId;
    }

    /**
     * 获取机器参数
     */
    public static String getDeviceParam(Context context, String paramType) {
        // An unknown or null paramType yields "", and any exception is swallowed into "". A
        // telephony or settings call that returns null, however, passes null through.
        String ret = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
            if (paramType.equals("getDeviceId")) {
                ret = telephonyManager.getDeviceId();
            } else if (paramType.equals("getSimSerialNumber")) {
                ret = telephonyManager.getSimSerialNumber();
            } else if (paramType.equals("getAndroidId")) {
                ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (paramType.equals("getMac")) {
                ret = getMac(context);
            } else if (paramType.equals("getUuid")) {
                ret = getUuid(context);
            }
        } catch (Exception ex) {
        }

        return ret;
    }

    /**
     * Static passthroughs so callers holding only a Context can reach NorvofenUnity's reporting
     * without an instance.
     */
    public static void sendBasicParams(Context mContext) {
        NorvofenUnity.sendBasicParams(mContext);
    }

    public static void addInitLog(Context mContext, String param) {
        NorvofenUnity.addInitLog(mContext, param);
    }

    /**
     * Wraps MacTool and logs both the version info and the address. On an exception it logs the
     * error and returns "".
     */
    public static String getMac(Context context) {
        String strMac = "";
        try {
            strMac = MacTool.getMac(context);
            NorvofenAdapter.ShowLog(TAG, "设备版本信息：" + MacTool.VersionInfo);
            NorvofenAdapter.ShowLog(TAG, "MAC地址：" + strMac);
        } catch (Exception ex) {
            NorvofenAdapter.ShowLog(TAG, "获取MAC地址异常" + ex.toString());
        }

        return strMac;
    }

    /**
     * The same name as the static getUuid(Context) but a different source: this one neither checks
     * defaultUuid nor hashes telephony data.
     */
    public String getUuid() {
        return UTDid.getUuid();
    }

    /**
     * Set by init_process and cleared by destroy; login passes it to the init log.
     */
    private Context mAppContext = null;
    /**
     * Null before init_process and after destroy. Every forwarding method checks it before calling
     * through.
     */
    private NorvofenAdapter mAdapter = null;

    /**
     * Holds the Activity passed to the most recent init. destroy does not clear it.
     */
    public Activity activityInstance = null;
}
