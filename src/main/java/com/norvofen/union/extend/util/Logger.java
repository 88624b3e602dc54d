/*
 * Writes messages to the Android log under one fixed tag, at debug or info level. When DEBUG is
 * set, each message is prefixed with a class and method name read from the current thread's stack,
 * so the output shows where it came from.
 */
package com.norvofen.union.extend.util;

import android.util.Log;

public class Logger
{
	public static boolean DEBUG = false;

	private static final String TAG = "JoyGameAnd";

	public static void d(String msg)
	{
		if (DEBUG)
		{
			// Frame 3 supplies the "Class::method" prefix. Without DEBUG no stack trace is
			// captured and the message is logged bare.
			StackTraceElement sts[] = Thread.currentThread().getStackTrace();
			if (sts.length >= 3 && sts[3].getClassName() != null && sts[3].getMethodName() != null)
			{
				Log.d(TAG, sts[3].getClassName() + "::" + sts[3].getMethodName() + "\t" + msg);
			}
			else
			{
				Log.d(TAG, msg);
			}
		}
		else
		{
			Log.d(TAG, msg);
		}
	}
	
	public static void i(String msg) {
		if (DEBUG)
		{
			StackTraceElement sts[] = Thread.currentThread().getStackTrace();
			if (sts.length >= 3 && sts[3].getClassName() != null && sts[3].getMethodName() != null)
			{
				Log.i(TAG, sts[3].getClassName() + "::" + sts[3].getMethodName() + "\t" + msg);
			}
			else
			{
				Log.i(TAG, msg);
			}
		}
		else
		{
			Log.i(TAG, msg);
		}
	}
}
