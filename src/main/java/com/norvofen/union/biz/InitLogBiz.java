/*
 * Sends a one-time initialization report to a logging server for each pair of app version code and
 * event type, and keeps a record of accepted pairs in private shared preferences. addInitLog asks
 * isSendLog whether the pair is still due, marks the pair as in flight and posts the HTTP request
 * on a cached thread pool. The request carries the configured app and channel ids, the device
 * model, the total RAM from getTotalMemory and, when the permission is granted, the IMEI. A
 * non-empty reply marks the pair as sent, and a new version code wipes all marks.
 */
package com.norvofen.union.biz;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fxlib.util.FJHttp;
import com.fxlib.util.FJThread;
import com.norvofen.union.util.PropertyUtil;
import com.norvofen.union.util.SystemUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class InitLogBiz {
	private static  Context mContext;
	private static InitLogBiz instance;
	
	
	/**
	 * Holds the last seen version code under "init_log_version_key" and, for each accepted report,
	 * a true flag under "versionCode_type", for example "12_3".
	 */
	private SharedPreferences spf =  null;
	/**
	 * Keys of reports whose request is still running; the set is synchronized because keys are
	 * added on the caller's thread and removed on a pool thread.
	 */
	private final Set<String> sending = Collections.synchronizedSet(new HashSet<String>());
	public InitLogBiz(Context mContext) {
		this.mContext = mContext.getApplicationContext();
		spf = mContext.getSharedPreferences("init_log_file", Context.MODE_PRIVATE);
	}
	
	/**
	 * Lazily creates the singleton; only the first caller's context is used and later ones are
	 * ignored.
	 */
	public static InitLogBiz getInstance(Context mContext) {
		if (null == instance) {
			instance = new InitLogBiz(mContext);
		}
		return instance;
	}
	
	public void addInitLog(final String type) {
        try {
        	final int versionCode = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        	
        	// The version code is read on the caller's thread, while the request itself runs on
        	// the cached pool. A pair whose request is still under way is not sent again.
        	if (isSendLog(versionCode, type) && sending.add(versionCode + "_" + type)) {
        		FJThread.getCachedPool().execute(new Runnable() {
                    public void run() {
                    	TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    	String lt_appid = PropertyUtil.getConfig(mContext, "lt_appid", "");
                    	String lt_channelid = PropertyUtil.getConfig(mContext, "lt_channelid", "");
                    	HashMap<String, String> params = new HashMap<String, String>();
                    	params.put("app_id", lt_appid);
                    	params.put("channel_id", lt_channelid);
                    	params.put("versionCode", "" + versionCode);
                    	try {
                            // Without the permission, or if reading the device id throws, the
                            // report goes out without an imei field.
                            if (SystemUtil.checkPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
                            	params.put("imei", "" + tm.getDeviceId());
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    	
                    	params.put("type", type);
                    	params.put("mobile", "" + Build.MODEL);
                    	params.put("ram", getTotalMemory() + "");
                        try {
                            String result = FJHttp.request("http://sdk-log.example:8100/game/addInitLog", params, "post");
                            Log.i("InitLogBiz",">> addInitLog() ---> " + result);
                            // Only a non-empty reply counts as accepted; an empty reply or an
                            // exception leaves the flag unset, so a later call with the same type
                            // tries again once the in-flight mark below is removed.
                            if (!"".equals(result)) {
                            	SharedPreferences.Editor editor = spf.edit();
                        		editor.putBoolean(versionCode + "_" + type, true);
                        		editor.commit();
                        	}
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sending.remove(versionCode + "_" + type);
                    }
                });
        	}
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns true when the pair has not been accepted for this version. With stored version 11
	 * and current 12, all flags are cleared, 12 is stored and the result is true, so every type is
	 * reported again after an update. With stored 12 and "12_3" set, type "3" gives false. Any
	 * exception gives false.
	 */
	private boolean isSendLog(int versionCode, String type) {
		boolean flag = false;
		try {
			int localVersionCode = spf.getInt("init_log_version_key", 0);
			if (localVersionCode == versionCode) {
				flag = !spf.getBoolean(localVersionCode + "_" + type, false);
			} else {
				SharedPreferences.Editor editor = spf.edit();
				editor.clear();
				editor.commit();
				
				editor.putInt("init_log_version_key", versionCode);
				editor.commit();
				
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return flag;
	}
	
	/**
	 * Reads the first line of /proc/meminfo, the MemTotal line in kB, and turns it into MB by
	 * integer division: "MemTotal: 3867564 kB" gives 3867564 / 1024 = 3776. An IOException gives
	 * 0.
	 */
	public long getTotalMemory() {
        long initial_memory = 0;
        try {
        	FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String line = reader.readLine();
            initial_memory = Integer.parseInt(line.split("\\s+")[1]);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (initial_memory / 1024);
    }
}
