/*
 * Hosts the Unity player behind a splash screen and passes lifecycle, input, memory, permission
 * and activity-result events on to Unity, NetSDK and the permission helper. onCreate builds a
 * black FrameLayout that holds only the splash ImageView, registers battery and signal listeners
 * and asks for permissions. A refusal is asked again after 200 ms through GameHandler; a grant
 * runs initUnityPlayer, which creates Unity under the splash and starts the logo slideshow.
 * NetSDK.onCreate is called from onCreate or from initUnityPlayer depending on config, optionally
 * after a delay. The splash goes once the slideshow has ended and hideSplash has been called, or
 * by force 15 seconds after Unity starts.
 */
package com.solrolin.netgame.arpg.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solrolin.netgame.arpg.main.receiver.BatteryReceiver;
import com.solrolin.netgame.arpg.main.receiver.ConnectListener;
import com.solrolin.netgame.arpg.main.receiver.GsmSignalStrListener;
import com.solrolin.netgame.arpg.plugin.UnityPlugin;
import com.solrolin.netgame.arpg.thirdparty.netsdk.NetSDK;
import com.solrolin.netgame.arpg.util.CommonUtil;
import com.solrolin.netgame.arpg.util.IL2CppHook;
import com.norvofen.union.extend.permission.PermissionUtil;
import com.norvofen.union.extend.util.Logger;
import com.norvofen.union.extend.util.UTDid;
import com.norvofen.union.util.PropertyUtil;
import com.unity3d.player.UnityPlayer;
import com.yanzhenjie.permission.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class GameActivity extends Activity {
    /**
     * Stays null until permissions are granted and initUnityPlayer runs, which is why every
     * forwarding method checks it first.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * When true, NetSDK.onCreate is scheduled from onCreate; when false, from initUnityPlayer
     * after permissions are granted.
     */
    private boolean doNotWaitPermisson;
    private boolean isDebug;
    BatteryReceiver batteryReceiver = new BatteryReceiver();
    ConnectListener wifiReceiver = new ConnectListener();
    GsmSignalStrListener gsmSignalListener = new GsmSignalStrListener();
    private FrameLayout mainLayout = null;
    private ImageView splashView = null;
    /**
     * Milliseconds to wait before NetSDK.onCreate; 0 or less calls it directly.
     */
    private int initNorvofenDelay = 0;
    /**
     * Created by Handler's no-argument constructor while the activity is built on the main thread,
     * so it uses the main looper and messages posted from the splash thread are handled on the UI
     * thread.
     */
    private GameHandler gameHandler = new GameHandler();
    /**
     * Looked up only on API 27 and later; onConfigurationChanged uses it to set the surface buffer
     * size.
     */
    SurfaceView unitySurfaceView = null;
    /**
     * Logo file names, read and sorted on the first showSplash and reused afterwards.
     */
    private String[] logos = null;
    /**
     * The splash is removed normally only when both flags are true: logoEnd is set when the
     * slideshow thread finishes, logoHide when hideSplash is called.
     */
    private boolean logoEnd = false;
    private boolean logoHide = false;

    /**
     * Message codes handled by GameHandler; the values only need to differ from each other.
     */
    public static final int GAME_MSG_CODE_REQPERMISSON = 100;
    public static final int GAME_MSG_CODE_LOGO_START = 101;
    public static final int GAME_MSG_CODE_LOGO_END = 102;
    public static final int GAME_MSG_CODE_LOGO_HIDE = 103;
    public static final int GAME_MSG_CODE_LOGO_HIDE_FORCE = 104;
    public static final int GAME_MSG_CODE_UNITY_FOCUS_FORCE = 105;
    public static final int GAME_MSG_CODE_INIT_NORVOFEN_DELAY = 106;

    private void requestNecessaryPermission() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first action starts Unity, the second asks again 200 ms later, so the game
                // does not start until permissions are granted.
                PermissionUtil.getInstance().askForDefaultPermission(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        Logger.i("had granted permission, go....");
                        initUnityPlayer();
                    }
                }, new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        Logger.i("do not granted permission, retry....");
                        gameHandler.sendEmptyMessageDelayed(GAME_MSG_CODE_REQPERMISSON, 200);
                    }
                });
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Config values are compared as strings: only "true" enables debug logging and only "1"
        // starts NetSDK without waiting for permissions.
        isDebug = "true".equals(PropertyUtil.getConfig(this, "norvofen_debug", "false"));
        Logger.DEBUG = isDebug;
        doNotWaitPermisson = "1".equals(PropertyUtil.getConfig(this, "initNorvofenWithoutWaitPermission", "0"));
        // initNorvofenDelay is in milliseconds and must be an integer string, otherwise
        // Integer.valueOf throws here and onCreate fails.
        initNorvofenDelay = Integer.valueOf(PropertyUtil.getConfig(this, "initNorvofenDelay", "0"));

        //初始化布局
        initView();
        
        // 注册电池广播
        registerBattery();
        // 电话信号监听
        registerGsmSignal();

        //申请权限
		PermissionUtil.getInstance().init(this);
        // PermissionUtil is initialised with this activity before the request is made.
        requestNecessaryPermission();

        // initAct runs on every create; NetSDK.onCreate below runs here only in no-wait mode, and
        // initUnityPlayer makes that call otherwise.
        NetSDK.getInstance().initAct(this, isDebug);
        
        if (doNotWaitPermisson) {
            if (initNorvofenDelay > 0)
                gameHandler.sendEmptyMessageDelayed(GAME_MSG_CODE_INIT_NORVOFEN_DELAY, initNorvofenDelay);
            else
                NetSDK.getInstance().onCreate(this);
        }
    }

    private void initView() {
        Logger.i("initView Start");
        // 初始化布局
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mainLayout = new FrameLayout(this);
        mainLayout.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // 初始化通用logo
        splashView = new ImageView(this);
        splashView.setBackgroundColor(Color.BLACK);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);        //centerCrop

        //SDK Splash
        mainLayout.addView(splashView, 0, lp);
        setContentView(mainLayout, lp);
        Logger.i("initView End");
    }

    private void unityFocusForce() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Requests focus, resumes Unity and reports window focus explicitly; this is
                    // posted after creation and again after the splash is removed, and any
                    // exception is only logged.
                    mUnityPlayer.requestFocus();
                    mUnityPlayer.resume();
                    mUnityPlayer.windowFocusChanged(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void initUnityPlayer() {
        Logger.i("initUnityPlayer Start");
        UTDid.init(this, isDebug);
        
        // Exclusive with the same branch in onCreate through doNotWaitPermisson, so
        // NetSDK.onCreate is scheduled from only one of the two places.
        if (!doNotWaitPermisson) {
            if (initNorvofenDelay > 0)
                gameHandler.sendEmptyMessageDelayed(GAME_MSG_CODE_INIT_NORVOFEN_DELAY, initNorvofenDelay);
            else
                NetSDK.getInstance().onCreate(this);
        }

        IL2CppHook.init(this);

        // Starts the slideshow and arms a 15000 ms forced hide, so the splash is removed even if
        // LOGO_END or LOGO_HIDE never comes.
        gameHandler.sendEmptyMessage(GAME_MSG_CODE_LOGO_START);
        gameHandler.sendEmptyMessageDelayed(GAME_MSG_CODE_LOGO_HIDE_FORCE, 15000);

        // 初始化游戏
        mUnityPlayer = new UnityPlayer(this);

        // Unity's own setting, true by default, decides whether the fullscreen flag is added
        // again.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On API 27 and later the first SurfaceView child of Unity's view is kept for
        // onConfigurationChanged; the casts expect Unity's view to be a FrameLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            int count = ((FrameLayout) mUnityPlayer.getView()).getChildCount();
            for (int i = 0; i < count; i++) {
                View tmp = ((FrameLayout) mUnityPlayer.getView()).getChildAt(i);
                if (tmp instanceof SurfaceView) {
                    unitySurfaceView = (SurfaceView) tmp;
                    break;
                }
            }
        }

        // -1 appends Unity's view after the splash, and bringChildToFront puts the splash back on
        // top so it keeps covering Unity while it starts.
        mainLayout.addView(mUnityPlayer, -1);
        mainLayout.bringChildToFront(splashView);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        gameHandler.sendEmptyMessage(GAME_MSG_CODE_UNITY_FOCUS_FORCE);
        Logger.i("initUnityPlayer End");
    }

    /**
     * Can be called from any thread because the bitmap is set on the UI thread; clearing the old
     * image first and calling System.gc only hints that the previous bitmap can be reclaimed.
     */
    public void setSplash(final Bitmap bmp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashView != null) {
                    splashView.setImageBitmap(null);
                    splashView.setImageBitmap(bmp);
                    System.gc();
                }
            }
        });
    }

    private void showSplash() {
        Logger.i("showSplash");
        // The name list is read once; if the list asset is missing or unreadable, logos becomes an
        // empty array and the slideshow ends at once.
        if (logos == null) {
            try (InputStream is = getAssets().open("ltplugin" + File.separator + "logo" + File.separator + "logo.bin")) {
                if (is != null) {
                    int size = is.available();  
                    byte[] buffer = new byte[size];  
                    is.read(buffer);
                    String logoStr = new String(buffer, "UTF-8");
                    // The list file holds logo file names separated by '|'.
                    logos = logoStr.split("\\|"); 
                } else {
                    logos = new String[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
                logos = new String[0];
            }
            finally{
            	// Runs even after a failure, so logos is always sorted before use and the logos
            	// show in lexicographic order of their names.
            	Arrays.sort(logos);
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    for (String logo : logos) {
                        if (logo == null || logo.trim().length() == 0)
                            continue;
                        // A logo file in the app data directory takes precedence over the bundled
                        // asset of the same name.
                        File file = new File(CommonUtil.getAppDataDir() + "logo" + File.separator + logo);
                        if (file.exists())
                            is = new FileInputStream(file);
                        else
                            is = getAssets().open("ltplugin" + File.separator + "logo" + File.separator + logo);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        final Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        // The display time in milliseconds is the second '_'-separated part of the
                        // name, so "a_2000_b.png" stays for 2000 ms before the next logo.
                        int showTime = Integer.parseInt(logo.split("_")[1]);
                        setSplash(bmp);
                        Thread.sleep(showTime);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // LOGO_END is posted however the loop ends, including after an exception, so
                    // the normal hide depends only on hideSplash once the thread stops.
                    gameHandler.sendEmptyMessage(GAME_MSG_CODE_LOGO_END);
                }
            }
        }).start();
    }

    /**
     * Posts LOGO_HIDE so logoHide is set on GameHandler's thread; the splash goes only once the
     * slideshow has also ended.
     */
    public void hideSplash() {
        gameHandler.sendEmptyMessage(GAME_MSG_CODE_LOGO_HIDE);
    }

    public void hideSplashInternal(boolean force) {
        try {
            if (mainLayout != null && splashView != null) {
                // force comes only from the 15 s timer; splashView is set to null after removal,
                // so later calls find it null and do nothing.
                if (force || (logoHide && logoEnd)) {
                    Logger.i("hideSplashInternal");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.i("hideSplash Start");
                            getWindow().setFormat(PixelFormat.RGBX_8888);
                            mainLayout.removeView(splashView);
                            if (mUnityPlayer != null)
                                mUnityPlayer.resume();
                            splashView.setImageBitmap(null);
                            splashView = null;
                            System.gc();
                            Logger.i("hideSplash End");
                            // Unity is given focus again now that the splash no longer covers it.
                            gameHandler.sendEmptyMessage(GAME_MSG_CODE_UNITY_FOCUS_FORCE);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (mUnityPlayer != null)
                mUnityPlayer.windowFocusChanged(hasFocus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                if (unitySurfaceView != null) {
                    int width = unitySurfaceView.getWidth();
                    int height = unitySurfaceView.getHeight();
                    Logger.i(width + "x" + height);
                    // When the surface reports portrait dimensions the buffer size is swapped, so
                    // 1080x2340 becomes a 2340x1080 buffer; otherwise the current size is kept.
                    if (height > width) {
                        unitySurfaceView.getHolder().setFixedSize(height, width);
                        Logger.i("Fuck Android 8.1 (O) orientation bug." + width + "x" + height);
                    } else
                        unitySurfaceView.getHolder().setFixedSize(width, height);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetSDK.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NetSDK.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        NetSDK.getInstance().onPause(this);
        if (mUnityPlayer != null)
            mUnityPlayer.pause();

        // Exceptions are swallowed, for example the IllegalArgumentException that
        // unregisterReceiver throws for a receiver that is not registered.
        try {
            unregisterBattery();
            unregisterWifi();
            unregisterGsmSignal();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result goes to NetSDK after the framework handles it.
        NetSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUnityPlayer != null)
            mUnityPlayer.resume();
        NetSDK.getInstance().onResume(this);

        try {
            // Registered again on each resume to match the unregistering in onPause; failures are
            // ignored the same way.
            registerBattery();
            registerWifi();
            registerGsmSignal();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        NetSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Unity is shut down before super.onDestroy, and NetSDK is notified after it.
        if (mUnityPlayer != null)
            mUnityPlayer.quit();

        super.onDestroy();
        NetSDK.getInstance().onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same result is handed to Unity, NetSDK and the permission helper, each of which can
        // check the request code.
        UnityPlugin.onActivityResult(requestCode, resultCode, data);
        NetSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent);
        super.onNewIntent(intent);
        NetSDK.getInstance().onNewIntent(this, intent);
    }

    void registerBattery() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, ifilter);
    }

    void unregisterBattery() {
        unregisterReceiver(batteryReceiver);
    }

    void registerWifi() {
        // The connectivity-change action fires for any network change, not only Wi-Fi.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(wifiReceiver, intentFilter);
    }

    void unregisterWifi() {
        unregisterReceiver(wifiReceiver);
    }

    void registerGsmSignal() {
       TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
       // Starts signal-strength callbacks; LISTEN_NONE in unregisterGsmSignal stops them.
       telephonyManager.listen(gsmSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    
    void unregisterGsmSignal() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(gsmSignalListener, PhoneStateListener.LISTEN_NONE);
     }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mUnityPlayer != null) {
            // Only ACTION_MULTIPLE events go straight to Unity here; single down and up events
            // take normal dispatch and reach Unity through onKeyDown and onKeyUp.
            return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the splash is shown, key presses are reported unhandled and not passed to Unity;
        // hideSplashInternal sets splashView to null when it removes the splash.
        if (splashView != null) {
            return false;
        }
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Without Unity, generic motion events are reported unhandled.
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level reaches Unity, while onLowMemory always forwards.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null)
            mUnityPlayer.lowMemory();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mUnityPlayer != null)
            mUnityPlayer.lowMemory();
    }
    
    /**
     * Every step of the startup sequence runs through this handler, so logoEnd, logoHide and the
     * splash state are changed from one thread.
     */
    public class GameHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GAME_MSG_CODE_REQPERMISSON:
                    requestNecessaryPermission();
                    break;
                case GAME_MSG_CODE_LOGO_START:
                    showSplash();
                    break;
                case GAME_MSG_CODE_LOGO_END:
                    logoEnd = true;
                    hideSplashInternal(false);
                    break;
                case GAME_MSG_CODE_LOGO_HIDE:
                    logoHide = true;
                    hideSplashInternal(false);
                    break;
                case GAME_MSG_CODE_LOGO_HIDE_FORCE:
                    hideSplashInternal(true);
                    break;
                case GAME_MSG_CODE_UNITY_FOCUS_FORCE:
                    unityFocusForce();
                    break;
                case GAME_MSG_CODE_INIT_NORVOFEN_DELAY:
                	// The delayed start of NetSDK, posted from onCreate or initUnityPlayer when
                	// initNorvofenDelay is positive.
                	NetSDK.getInstance().onCreate(GameActivity.this);
                    break;
            }
        }
    }
}
