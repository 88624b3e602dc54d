/*
 * Connects a game to a channel-specific SDK, either through a native listener or through a Unity
 * object, by way of a subclass chosen at runtime. create() loads the subclass by reflection from
 * config, and one of the two init overloads stores the activity and settings before calling the
 * subclass's own init. Login runs platformLogin, then ltuserLogin on a pooled thread, then
 * antiAddictionQuery. Payment merges order fields into mPayInfo, optionally asks for confirmation,
 * then runs createLtOrder and platformPay. Every outcome goes through listenerCallBack, which
 * translates the subclass result codes into outgoing codes and sends a JSON string to the listener
 * and/or Unity.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.fxlib.util.FAApk;
import com.fxlib.util.FJThread;
import com.norvofen.union.Norvofen;
import com.norvofen.union.NorvofenListener;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;
import com.unity3d.player.UnityPlayer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses report through DefaultCallback codes, and each public entry point below translates
 * them. Most public entry points first repost themselves to the main handler when called from
 * another thread, so their work may happen after the call returns.
 */
public abstract class NorvofenAdapter {
	public static final String TAG = "NorvofenAdapter";
	/**
	 * Called at the end of either public init. Code 10 becomes 100 and any other code becomes 101.
	 */
	protected abstract void init(DefaultCallback callback);

	/**
	 * Runs on a cached-pool thread once platformLogin reports 10. On code 10 the userdata must be
	 * a JSONObject with a "content" object. Code 11 becomes 111 and 12 becomes 112. Any other code
	 * sends nothing and leaves the loading dialog to its timer.
	 */
	protected abstract void ltuserLogin(DefaultCallback callback);

	/**
	 * Called on the main thread from login(). Code 10 continues to ltuserLogin, 12 becomes 112 and
	 * every other code becomes 111.
	 */
	protected abstract void platformLogin(DefaultCallback callback);

	/**
	 * Runs on a cached-pool thread. Code 10 goes on to platformPay, 11 becomes 141 and 12 becomes
	 * 142. Other codes send nothing.
	 */
	protected abstract void createLtOrder(DefaultCallback callback);

	/**
	 * Code 20 becomes 140, 22 becomes 142 and 23 becomes 143. Every other code becomes 141.
	 */
	protected abstract void platformPay(DefaultCallback callback);

	public abstract void switchAccount();

	private Activity mActivity;
	private Context mAppContext; // 全局上下文
	private boolean isFullScreen;
	private boolean isLandScape;
	/**
	 * Accumulates fields from every setCommon and pay call through putAll. A later value
	 * overwrites the same key, and keys from an earlier order stay until overwritten or until
	 * onDestroy.
	 */
	private Map<String, String> mPayInfo = new HashMap<String, String>();
	private boolean isDebug;
	private String mAccessPlatform;
	private String mLtAppId;
	private String mLtChannelId;
	/**
	 * Replaced on each login. Every login callback dismisses whichever dialog is current when it
	 * fires, not necessarily the one its own login created.
	 */
	private ProgressDialog mLoginDialog; // 登录中
	/**
	 * These two values are copied into the login result's content as isAdult and userAge. The
	 * defaults stay in effect unless a subclass assigns them.
	 */
	public boolean isAdult = false; // 是否成年
	public String userAge = "0"; // 用户实名认证后的年龄

	/**
	 * Returns a new adapter per call, or null when neither config key is set or loading fails. A
	 * non-empty platform_smali takes precedence over access_platform, and the loaded class needs
	 * an accessible no-argument constructor.
	 */
	public static NorvofenAdapter create(Context context) {

		ShowLog(TAG, "------norvofen_lib，版本：v2020-03-28 10.03------");

		// 获得接入平台
		String ap = PropertyUtil.getConfig(context, "access_platform", "");
		ShowLog(TAG, "access_platform: " + ap);
		String defaultName = PropertyUtil.getConfig(context, "platform_smali", "");
		// 提供智能识别接入平台
		if (!defaultName.equals("")) {
			ap = defaultName;
		}
		if(!"".equals(ap)) {
			// 设置首字母大写
			try {
				// Only the first letter is upper-cased to build the class name. For example, "xyz"
				// loads com.norvofen.union.platform.NorvofenXyz. A missing class or a failed cast falls
				// through and returns null.
				ap = ap.substring(0, 1).toUpperCase(Locale.ROOT) + ap.substring(1);
				NorvofenAdapter adapter = (NorvofenAdapter) Class.forName(
		                "com.norvofen.union.platform.Norvofen" + ap).newInstance();
				ShowLog(TAG, "load Adapter: " + "com.norvofen.union.platform.Norvofen" + ap);

				return adapter;
			}catch (Exception e){
				Log.e(TAG, "Exception: "+ e.getMessage() );
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unity variant: results go to the Unity object "SDKLinkUI" through the named method.
	 * mListener is not touched here, so a listener set earlier by the other overload keeps
	 * receiving results as well.
	 */
	public final void init(final Activity act, final boolean isFullScreen, final boolean isLandScape, final String unityCallbackName) {
		if (!FAApk.isUiThread()) {
            FAApk.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					NorvofenAdapter.this.init(act, isFullScreen, isLandScape, unityCallbackName);
				}
			});
            return;
        }

		mActivity = act;
		// 获得应用上下文对象
		mAppContext = mActivity.getApplicationContext();
		this.unityCallbackName = unityCallbackName;
		this.isFullScreen = isFullScreen;
		this.isLandScape = isLandScape;

		// 获得接入平台
		mAccessPlatform = PropertyUtil.getConfig(getAppContext(), "access_platform", "");
		// 获得AppId
		mLtAppId = PropertyUtil.getConfig(getAppContext(), "lt_appid", "");
		// 获得渠道号
		mLtChannelId = PropertyUtil.getConfig(getAppContext(), "lt_channelid", "");

		// 获得测试模式
		isDebug = PropertyUtil.getConfig(getAppContext(), "norvofen_debug",
				"false").equals("true");

		// Debug mode is on only when norvofen_debug is exactly "true", because the match is
		// case-sensitive.
		if (isDebug) {
			printToast("LTSDK测试模式，上线前请修改", Toast.LENGTH_LONG);
		}

		this.init(new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object userdata) {
				if (code != 10) {
					NorvofenAdapter.this.listenerCallBack(101, info, null);
				}else {
					NorvofenAdapter.this.listenerCallBack(100, info, null);
				}
			}
		});
	}
	
	/**
	 * Listener variant: unityCallbackName is not set here, so Unity delivery happens only if the
	 * Unity overload ran before.
	 */
	public final void init(final Activity act, final NorvofenListener listener, final boolean isFullScreen, final boolean isLandScape) {
		if (!FAApk.isUiThread()) {
            FAApk.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					NorvofenAdapter.this.init(act, listener, isFullScreen, isLandScape);
				}
			});
            return;
        }
		
		mActivity = act;
		// 获得应用上下文对象
		mAppContext = mActivity.getApplicationContext();
		mListener = listener;
		this.isFullScreen = isFullScreen;
		this.isLandScape = isLandScape;

		// 获得接入平台
		mAccessPlatform = PropertyUtil.getConfig(getAppContext(), "access_platform", "");
		// 获得AppId
		mLtAppId = PropertyUtil.getConfig(getAppContext(), "lt_appid", "");
		// 获得渠道号
		mLtChannelId = PropertyUtil.getConfig(getAppContext(), "lt_channelid", "");

		// 获得测试模式
		isDebug = PropertyUtil.getConfig(getAppContext(), "norvofen_debug",
				"false").equals("true");

		if (isDebug) {
			printToast("LTSDK测试模式，上线前请修改", Toast.LENGTH_LONG);
		}
		
		this.init(new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object userdata) {
				if (code != 10) {
					NorvofenAdapter.this.listenerCallBack(101, info, null);
				}else {
					NorvofenAdapter.this.listenerCallBack(100, info, null);
				}
			}
		});
	}
	
	/**
	 * Dismissing and dropping any previous dialog first keeps repeated login calls from stacking
	 * non-cancelable dialogs.
	 */
	public final void login() {
		if (!FAApk.isUiThread()) {
            FAApk.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					NorvofenAdapter.this.login();
				}
			});
            return;
        }

		// 如果有登录弹窗，关闭它
		if (null != mLoginDialog && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
		mLoginDialog = null;

		// The match ignores case and the default is "true", so the dialog appears unless the
		// config turns it off. The pay confirmation below, by contrast, needs an exact "true" and
		// defaults to off.
		if ("true".equalsIgnoreCase(PropertyUtil.getConfig(getAppContext(),
				"norvofen_showloginloading", "true"))) {
			mLoginDialog = new ProgressDialog(getActivity());
			mLoginDialog.setMessage("正在处理...");
			mLoginDialog.setCancelable(false);
			mLoginDialog.show();
			// Closes this login's dialog after 10 seconds even if no login result arrives, so a
			// lost callback cannot leave the non-cancelable dialog up. This runs on the Timer's own
			// thread, which then ends.
			final ProgressDialog loginDialog = mLoginDialog;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (loginDialog.isShowing()) {
						loginDialog.dismiss();
					}
					timer.cancel();
				}

			}, 10000);
		}

		platformLogin(new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object userdata) {
				NorvofenAdapter.ShowLog(TAG, "渠道登录结果: code=" + code + ", info=" + info);
				switch (code) {
				case 10:
					successHandler();
					break;
				case 12:
					NorvofenAdapter.this.listenerCallBack(112, info, null);
					if (null != mLoginDialog && mLoginDialog.isShowing()) {
						mLoginDialog.dismiss();
					}
					break;
				default:
					NorvofenAdapter.this.listenerCallBack(111, info, null);
					if (null != mLoginDialog && mLoginDialog.isShowing()) {
						mLoginDialog.dismiss();
					}
					break;
				}
			}

			// Moves ltuserLogin off the main thread. Its callback, and the anti-addiction step
			// that follows, therefore start on a pool thread.
			private void successHandler() {
				FJThread.getCachedPool().execute(new Runnable() {
					@Override
					public void run() {
						NorvofenAdapter.this.ltuserLogin(new DefaultCallback() {
							@Override
							public void onCallback(int code, String info, Object userdata) {
								NorvofenAdapter.ShowLog(TAG,"ltuser_login: code=" + code + ", info=" + info);
								switch (code) {
								case 10:
									// 防沉迷，实名制认证
									antiAddictionHandler(userdata);
									break;
								case 11:
									NorvofenAdapter.this.listenerCallBack(111, info, null);
									if (null != mLoginDialog && mLoginDialog.isShowing()) {
										mLoginDialog.dismiss();
									}
									break;
								case 12:
									NorvofenAdapter.this.listenerCallBack(112, info, null);
									if (null != mLoginDialog && mLoginDialog.isShowing()) {
										mLoginDialog.dismiss();
									}
									break;
								default:
									break;
								}
							}
						});
					}
				});
			}

			// Query code 1 gives user_type 1 and code 2 gives 2. Any other code gives 3 and
			// triggers realNameRegister. The result, with user_type, isAdult and userAge added
			// into content, is sent as 110 along with the whole user object. A missing "content"
			// object raises JSONException and is reported as 111 instead.
			private void antiAddictionHandler(final Object userdata) {
				NorvofenAdapter.this.antiAddictionQuery(new DefaultCallback() {
					@Override
					public void onCallback(int code, String info, Object data) {
						int user_type;
						switch (code) {
							case 1:
								NorvofenAdapter.ShowLog(TAG,"成年用户");
								user_type = 1;
								break;
							case 2:
								NorvofenAdapter.ShowLog(TAG,"未成年用户");
								user_type = 2;
								break;
							default:
								NorvofenAdapter.ShowLog(TAG,"未知用户类型");
								user_type = 3;
								realNameRegister();
								break;
						}
						try {
							JSONObject jdata = (JSONObject)userdata;
							jdata.getJSONObject("content").put("user_type",user_type);
							// 实名认证相关
							jdata.getJSONObject("content").put("isAdult",isAdult).put("userAge",userAge);
							listenerCallBack(110, "登录成功", jdata.toString());

						} catch (JSONException e) {
							Log.e(TAG, "登录失败："+e.getMessage() );
							listenerCallBack(111, "登录失败", null);
						}
						if (null != mLoginDialog && mLoginDialog.isShowing()) {
							mLoginDialog.dismiss();
						}
					}
				});
			}
		});

	}

	/**
	 * Reports an adult user at once, so by default every successful login carries user_type 1.
	 * Subclasses override this to query a real status.
	 */
	protected void antiAddictionQuery(DefaultCallback callback) {
		callback.onCallback(1, "成年用户", null);
	}

	/**
	 * 用户实名认证
	 */
	protected void realNameRegister(){
		ShowLog(TAG, "用户实名认证");
	}

	/**
	 * The second call passes the merged map into itself, which leaves the contents unchanged but
	 * routes them through the Map overload. A subclass that overrides that overload therefore
	 * receives the full merged map.
	 */
	public void setCommon(String strCommon) {
		Map<String, String> common = this.getPayInfo(strCommon);
		this.mPayInfo.putAll(common);
		ShowLog(TAG, "NorvofenInfo: " + mPayInfo.toString());
		setCommon(getNorvofenInfo());
	}
	
	public void setCommon(Map<String, String> common) {
		this.mPayInfo.putAll(common);
		ShowLog(TAG, "NorvofenInfo: " + mPayInfo.toString());
	}
	
	/**
	 * The string is parsed on the caller's thread. Off the main thread, only the parsed map is
	 * handed to pay(Map), which then does the rest.
	 */
	public final void pay(String strPayInfo) {
		final Map<String, String> common = this.getPayInfo(strPayInfo);
		if (!FAApk.isUiThread()) {
			FAApk.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					NorvofenAdapter.this.pay(common);
				}
			});
            return;
        }
		mPayInfo.putAll(common);
		ShowLog(TAG, "NorvofenInfo: " + mPayInfo.toString());

		if ("true".equals(PropertyUtil.getConfig(getAppContext(),
				"norvofen_showpayconfirm", "false"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			builder.setTitle("提示");

			// MoneyAmount is read as a count of the smallest currency unit, for example "600"
			// gives 6.0 and is shown as "6.00". It must be present and numeric whenever the
			// confirmation is enabled.
			double d_amount = Double.parseDouble(mPayInfo.get("MoneyAmount")) / 100.0;
			DecimalFormat df = new DecimalFormat("0.00");
			String amount = df.format(d_amount);
			String productName = mPayInfo.get("ProductName");

			builder.setMessage("花费￥" + amount + "元购买“" + productName + "”？");

			builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NorvofenAdapter.this.clickPay();
				}
			});

			// Cancelling closes the dialog without sending any result to the listener or Unity.
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 取消
				}
			});

			builder.show();
		} else {
			clickPay();
		}
    }
	
	/**
	 * Same flow as the string overload, but the caller supplies the already-parsed map.
	 */
	public final void pay(final Map<String, String> common) {
		if (!FAApk.isUiThread()) {
			FAApk.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					NorvofenAdapter.this.pay(common);
				}
			});
            return;
        }
		mPayInfo.putAll(common);
		ShowLog(TAG, "NorvofenInfo: " + mPayInfo.toString());

		if ("true".equals(PropertyUtil.getConfig(getAppContext(),
				"norvofen_showpayconfirm", "false"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			builder.setTitle("提示");

			double d_amount = Double.parseDouble(mPayInfo.get("MoneyAmount")) / 100.0;
			DecimalFormat df = new DecimalFormat("0.00");
			String amount = df.format(d_amount);
			String productName = mPayInfo.get("ProductName");

			builder.setMessage("花费￥" + amount + "元购买“" + productName + "”？");

			builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NorvofenAdapter.this.clickPay();
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 取消
				}
			});

			builder.show();
		} else {
			clickPay();
		}
	}

	/**
	 * createLtOrder is started on a cached-pool thread. platformPay is then invoked from within
	 * createLtOrder's callback, on whatever thread that callback uses.
	 */
	protected void clickPay() {
		FJThread.getCachedPool().execute(new Runnable() {
			@Override
			public void run() {
				NorvofenAdapter.this.createLtOrder(new DefaultCallback() {
					@Override
					public void onCallback(int code, String info, Object userdata) {
						switch (code) {
						case 10:
							successHandler();
							break;
						case 11:
							NorvofenAdapter.this.listenerCallBack(141, info, null);
							break;
						case 12:
							NorvofenAdapter.this.listenerCallBack(142, info, null);
							break;
						default:
							break;
						}
					}


					private void successHandler() {
						NorvofenAdapter.this.platformPay(new DefaultCallback() {
							@Override
							public void onCallback(int code, String info, Object userdata) {
								switch (code) {
									case 20:
										NorvofenAdapter.this.listenerCallBack(140, info, null);
										break;
									case 22:
										NorvofenAdapter.this.listenerCallBack(142, info, null);
										break;
									case 23:
										NorvofenAdapter.this.listenerCallBack(143, info, null);
										break;
									default:
										NorvofenAdapter.this.listenerCallBack(141, info, null);
										break;
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Code 30 becomes 130, 32 becomes 132 and 33 becomes 133. Every other code becomes 131.
	 */
	public final void quit() {
		quit(new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object userdata) {
				switch (code) {
				case 30:
					NorvofenAdapter.this.listenerCallBack(130, info, null);
					break;
				case 32:
					NorvofenAdapter.this.listenerCallBack(132, info, null);
					break;
				case 33:
					NorvofenAdapter.this.listenerCallBack(133, info, null);
					break;
				default:
					NorvofenAdapter.this.listenerCallBack(131, info, null);
					break;
				}
			}
		});
	}

	/**
	 * The default reports 33, which reaches the game as 133.
	 */
	protected void quit(DefaultCallback callback) {
		callback.onCallback(33, "自定义退出", null);
	}

	/**
	 * Toolbar and lifecycle hooks do nothing in the base class. Subclasses override the ones their
	 * SDK needs.
	 */
	public void showToolbar(){

	}

	public void hideToolbar(){

	}

	public void onResume(Activity act) {
	}

	public void onPause() {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onStop() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onBackPressed() {
		ShowLog(TAG, "NorvofenAdapter.onBackPressed()");
	}

    /**
     * Returns true for every key, not only Back, so every key passed in is reported as handled.
     * Back additionally calls onBackPressed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ShowLog(TAG, "NorvofenAdapter.onKeyDown() keyCode:" + keyCode);
        if(keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();
        return true;
    }
    
    public void onSaveInstanceState(Bundle outState) {
    	
    }

	/**
	 * After this, mPayInfo is null. setCommon, pay and getNorvofenInfo all rely on the map, so
	 * they must not be used on this instance again.
	 */
	public void onDestroy() {
		ShowLog(TAG, "NorvofenAdapter.onDestroy()");
		if (mPayInfo != null) {
			mPayInfo.clear();
			mPayInfo = null;
		}
	}

	public void finish(){

	}
    
    public void onCreate(Bundle savedInstanceState) {
    	
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
    	
    }
    
    public void attachBaseContext(Context base) {

    }
    
	/**
	 * Lets a subclass report an account switch to the game, which receives code 120.
	 */
	protected final void platformAccountSwitch(String info) {
		ShowLog(TAG, "platformAccountSwitch()");
		this.listenerCallBack(120, info, null);
	}
    
	/**
	 * 简化Toast操作
	 */
	protected final void printToast(String toast) {
		printToast(toast, Toast.LENGTH_LONG);
	}
	
	/**
	 * 简化Toast操作
	 */
	protected  final void printToast(final String toast, final int duration) {
		if (null != mActivity && null != toast && !"".equals(toast)) {
			if (!FAApk.isUiThread()) {
	            FAApk.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						NorvofenAdapter.this.printToast(toast, duration);
					}
				});
	            return;
	        }
			Toast.makeText(mActivity, toast, duration).show();
		}
	}

	/**
	 * Set only by the listener overload of init. It stays null when only the Unity overload is
	 * used.
	 */
	private NorvofenListener mListener = null;
	/**
	 * Set only by the Unity overload of init. Either target, or both, may receive each result.
	 */
	private String unityCallbackName = null;
	/**
	 * Builds {"code","info","data"}. Null or empty data becomes an empty object. Text wrapped in
	 * braces is parsed as an object, and any other text is stored as a string. For example, code
	 * 110 with data {"a":1} yields {"code":110,"info":...,"data":{"a":1}}. If parsing fails, the
	 * exception is swallowed and an empty string is delivered instead.
	 */
	protected void listenerCallBack(int code, String info, String data) {
		ShowLog(TAG, "执行 -> listenerCallBack");
        if(data == null || data.equals("")){
            data = "{}";
        }
        String JsonStr = "";
        try {
            JSONObject JSON = new JSONObject();
            JSON.put("code", code);
            JSON.put("info", info);
            data = data.trim();
            if (data.startsWith("{") && data.endsWith("}"))
            {
                JSONObject obj = new JSONObject(data);
                JSON.put("data", obj);
            }
            else
            {
                JSON.put("data", data);
            }
            JsonStr = JSON.toString();
        }catch (Exception ex){}
		if (mListener != null) {
			mListener.onCallBack(JsonStr);
			ShowLog(TAG, "mListener：" + "\r\n" +  JsonStr);
		} else {
			ShowLog(TAG, "init(, NorvofenListener listener,) —— 回调参数:listener==null");
		}
		if (unityCallbackName != null){
			sendMessageToUnity("SDKLinkUI", unityCallbackName, JsonStr);
			ShowLog(TAG, "unityCallbackName -> " + unityCallbackName +  "\r\n" + JsonStr);
		}else{
			ShowLog(TAG, "init(,,, String unityCallbackName) —— 回调参数:unityCallbackName==null");
		}
	}

	/**
	 * Code 10 becomes 160, 11 becomes 161 and 12 becomes 162, and other codes are dropped.
	 * Userdata is cast to String, so subclasses must pass a String or null.
	 */
	public final void extension(String apiName, String params) {
		extension(apiName, params, new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object userdata) {
				switch (code) {
					case 10:
						NorvofenAdapter.this.listenerCallBack(160, info, (String)userdata);
						break;
					case 11:
						NorvofenAdapter.this.listenerCallBack(161, info, (String)userdata);
						break;
					case 12:
						NorvofenAdapter.this.listenerCallBack(162, info, (String)userdata);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 执行拓展接口
	 */
	protected void extension(String apiName, String params, final DefaultCallback callback) {
		ShowLog(TAG,"执行拓展接口："+apiName +"|"+ params);
	}

 	/**
 	 * Code 10 becomes 150 and 11 becomes 151. Other codes send nothing.
 	 */
 	public final void logout() {
		logout(new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object userdata) {
				switch (code) {
				case 10:
					NorvofenAdapter.this.listenerCallBack(150, info, null);
					break;
				case 11:
					NorvofenAdapter.this.listenerCallBack(151, info, null);
					break;
				default:
					break;
				}
			}
		});
	}
	/**
	 * The default reports success at once, which reaches the game as 150.
	 */
	protected void logout(DefaultCallback callback) {
		callback.onCallback(10, "注销成功", null);
	}
	
	protected Activity getActivity() {
		return mActivity;
	}

	protected Context getAppContext() {
		return mAppContext;
	}

	protected boolean isFullScreen() {
		return isFullScreen;
	}

	protected boolean isLandScape() {
		return isLandScape;
	}

	/**
	 * Returns the live map itself, so changes made by the caller alter the accumulated pay info.
	 */
	protected Map<String, String> getNorvofenInfo() {
		return mPayInfo;
	}
	
	protected String getAccessPlatform() {
		return mAccessPlatform;
	}
	
	protected String getLtAppId() {
		return mLtAppId;
	}
	
	protected String getLtChannelId() {
		return mLtChannelId;
	}
	
	public boolean isDebug() {
		return isDebug;
	}

	//发送消息给unity处理
	private void sendMessageToUnity(String objName,String callbackName, String msg)
	{

		// A null or empty method name skips the send. Exceptions thrown by UnitySendMessage are
		// only logged, so delivery failures never reach the caller.
		try
		{
			if (callbackName==null||"".equals(callbackName)){
				ShowLog(TAG, "callbackName is null");
				return;
			}else{
				ShowLog(TAG, "send msg to "+callbackName+" and message is "+msg);
				UnityPlayer.UnitySendMessage(objName, callbackName, msg);
				ShowLog(TAG, "send finish ");
			}

		}
		catch (Exception ex)
		{
			ShowLog(TAG, "send error "+ex.toString());
			ex.printStackTrace();
		}

	}

	//--------------------------------------Json解析
	/**
	 * 从Json里获得数据
	 */
	public Map<String, String> getPayInfo(String strPayInfo) {
		JSONObject jsonObject;
		Map<String, String> map = new HashMap<String, String>();

		try {
			jsonObject = new JSONObject(strPayInfo);

			if (jsonObject != null) {
				setData(map, jsonObject, "LtJoyId");
				setData(map, jsonObject, "LtAppId");
				setData(map, jsonObject, "LtInstantId");
				setData(map, jsonObject, "LtInstantAlias");
				setData(map, jsonObject, "LtReserve");
				setData(map, jsonObject, "AppName");
				setData(map, jsonObject, "RoleId");
				setData(map, jsonObject, "RoleName");
				setData(map, jsonObject, "RoleLevel");
				setData(map, jsonObject, "RoleFighting");
				setData(map, jsonObject, "RoleVipLevel");
				setData(map, jsonObject, "RoleBalance");
				setData(map, jsonObject, "RolePartyName");
				setData(map, jsonObject, "ProductId");
				setData(map, jsonObject, "ProductName");
				setData(map, jsonObject, "ProductIcon");
				setData(map, jsonObject, "ProductDescript");
				setData(map, jsonObject, "MoneyAmount");
				setData(map, jsonObject, "AppExt1");
				setData(map, jsonObject, "AppExt2");
				setData(map, jsonObject, "roleCTime");
				setData(map, jsonObject, "sceneType");
				setData(map, jsonObject, "professionId");
				setData(map, jsonObject, "profession");
				setData(map, jsonObject, "gender");
				setData(map, jsonObject, "RolePartyId");
				setData(map, jsonObject, "partyId");
				setData(map, jsonObject, "partyName");
				setData(map, jsonObject, "friendlist");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * An absent key is skipped, so it neither adds nor clears a value in the merged map. Values
	 * are stored in their string form, so a number such as 600 becomes "600".
	 */
	private void setData(Map<String, String> map, JSONObject jsonObject, String key) {
		if (!jsonObject.has(key)) {
			return;
		}
		try {

			String value  = jsonObject.getString(key);
			if(value == null){
				value = "null";
			}
			map.put(key, value);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//--------------------------------------Log
	/**
	 * 传给DEBUG模式
	 */
	public static void ShowLog(final String TAG, final String msg) {
		// Logging is controlled by Norvofen.ShowLog. Posting to the main handler lets any thread call
		// this, and the messages are logged in post order.
		if (!Norvofen.ShowLog) {
			return;
		}
		FAApk.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, msg);
			}
		});
	}
}
