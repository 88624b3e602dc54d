/*
 * Verifies the running app's signing certificate and can warn, or exit, when it is not accepted.
 * ProcessSign hashes the app's first signature with MD5, hashes the uppercased result again with
 * "_" appended, and compares that with a built-in list. If no entry matches and a SignUrl is
 * configured, the first-level hash is sent to a server on a background thread. A rejecting reply
 * shows an alert through the CheckCallBack. CheckLog separately sets the shared Norvofen.ShowLog
 * flag from another installed package's signature.
 */
package com.norvofen.union.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norvofen.union.Norvofen;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * 签名验证
 */
public class SignTool {
	public static void ProcessSign(Activity activity) {
		// The uppercased first-level hash is what the server receives; only its salted rehash is
		// compared locally.
		String sign0 = getSignature(activity).toUpperCase();
		String sign = MD5(sign0 + "_");
		ArrayList<String> pkgSigns = new ArrayList<String>();

		pkgSigns.add("9ec39e7fb91817759ff2b7c51f880e9f");
		pkgSigns.add("b933050343162abd3fcff7af87aaa852");
		pkgSigns.add("0ae0d8ca28f07ad2d7637a2b517c7764");
		// CheckLog runs before the early return, so the log flag is refreshed on every call,
		// including local matches.
		CheckLog(activity);
		if (pkgSigns.contains(sign))
			return;

		String channelId = PropertyUtil.getConfig(
				activity.getApplicationContext(), "lt_channelid", "");
		String url = PropertyUtil.getConfig(activity.getApplicationContext(),
				"SignUrl", "");
		String check = PropertyUtil.getConfig(
				activity.getApplicationContext(), "CheckSignQuit", "false");
		// Only a case-insensitive "true" makes dismissing the alert end the process; the default
		// "false" leaves the app running.
		boolean checkSignQuit = check.toLowerCase().equals("true");

		CheckCallBack call = new CheckCallBack() {
			@Override
			public void F() {
				ShowActivity.showAlert(activity, "警告", "签名校验失败", "确认", true,
						new OnDialogClickListener() {
							@Override
							public void onClick(boolean isPositive) {
								if (checkSignQuit) {
									System.exit(0);
								}
							}
						});

			}
		};
		// With no SignUrl configured, a failed local match ends silently, without an alert.
		if (!url.equals("")) {
			ProcessSignOnServer(url, channelId, sign0, call);
		}
	}

	public abstract static class CheckCallBack {

		public abstract void F();
	}

	/**
	 * 
	 * @param url
	 *            服务器地址
	 * @param channelId
	 *            渠道码
	 * @param sign
	 *            签名
	 * @param call
	 *            回调,签名不正确时调用
	 */
	private static void ProcessSignOnServer(String url, String channelId,
			String sign, CheckCallBack call) {

		// An empty channel or signature skips the server check, so the callback is never invoked.
		if (channelId == null || channelId.equals("") || sign == null
				|| sign.equals(""))
			return;

		final String urlString = url + "?" + "channelId=" + channelId + "&"
				+ "sign=" + sign;
		// The request runs on a pooled thread, so F is called from that thread, not the UI thread.
		ThreadTool.RunInCachedThread(new ThreadTool.ThreadPram() {
			@Override
			public void Function() {
				try {
					String rMsg;
					if (Norvofen.ShowLog) {
						Log.i("Norvofen", "签名信息服务器端校验 -> " + urlString);
					}
					rMsg = WebTool.GetString(urlString).trim();
					if (Norvofen.ShowLog) {
						Log.i("Norvofen", "服务器端返回 -> "
								+ (rMsg == null ? "" : rMsg));
					}
					// An empty reply counts as a pass, as does any exception caught below.
					if (rMsg == null || rMsg.equals("")) {
						return;
					}
					// For channelId "7" and sign "AB", the replies "7()", "7(true)", "true", or
					// any text containing "7(AB)" pass; anything else calls F.
					if (!(rMsg.equals(channelId + "()") || rMsg.equals(channelId
							+ "(true)"))) {
						if (!(rMsg.equals("true"))) {
							if (!(rMsg.contains(channelId + "(" + sign + ")"))) {
								if (null != call) {
									call.F();
								}
							}
						}
					}
				} catch (Exception e) {
					return;
				}
			}
		});
	}

	/**
	 * Sets ShowLog only when the fixed package's salted signature hash equals the first listed
	 * value; any other result clears it.
	 */
	private static void CheckLog(Context context) {
		String pn = "com.norvofen.tool.showtext";
		String sign = getSign(context, pn);
		sign = sign.toUpperCase();
		sign = MD5(sign + "_");
		if (sign.equals("9ec39e7fb91817759ff2b7c51f880e9f")) {
			Norvofen.ShowLog = true;
		} else {
			Norvofen.ShowLog = false;
		}
	}

	public static String getSignature(Context context) {
		String pn = getPackageName(context);
		String sign = getSign(context, pn);
		return sign;
	}

	public static String getPackageName(Context paramContext) {
		return paramContext.getApplicationInfo().packageName;
	}

	public static String getSign(Context paramContext, String paramPackageName) {
		String S = "";
		try {
			PackageInfo localPackageInfo = paramContext.getPackageManager()
					.getPackageInfo(paramPackageName,
							PackageManager.GET_SIGNATURES);
			byte[] arrayOfByte = null;
			// Uses the first certificate whose byte array is non-null.
			for (int i = 0; i < localPackageInfo.signatures.length; ++i) {
				arrayOfByte = localPackageInfo.signatures[i].toByteArray();

				if (arrayOfByte != null)
					break;
			}
			return MD5(arrayOfByte);
		} catch (Exception localException) {

		}
		// The empty string is returned when the package lookup throws, for example for a package
		// that is not installed.
		return S;
	}

	public static String MD5(String str) {
		try {
			// Encodes with the platform default charset before hashing.
			return MD5(str.getBytes());
		} catch (Exception e) {
			return null;
		}
	}

	public static String MD5(byte[] arrayOfByte) {
		try {
			MessageDigest localMessageDigest = MessageDigest
					.getInstance("MD5");
			localMessageDigest.update(arrayOfByte);
			byte[] shaArray = localMessageDigest.digest();

			StringBuffer shaHex = new StringBuffer();
			for (int i = 0; i < shaArray.length; i++) {
				// Masking keeps bytes positive: -1 becomes 255, giving "ff", and 10 gives "a",
				// which is padded to "0a".
				String s = Integer.toHexString(shaArray[i] & 0xFF);
				if (s.length() < 2)
					shaHex.append(0);
				shaHex.append(s);
			}
			String tmp = shaHex.toString();
			return tmp;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return null;
	}

}
