package com.norvofen.union.extend.util;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class ResUtil
{

	/**
	 * The same lookup with the context first and the type before the name.
	 */
	public static int getId(Context context,String type,String name)
	{
		return getId(name,type,context);
	}
	
	/**
	 * The id of the named resource of this type, e.g. getId("title", "string", ctx). Returns 0
	 * when nothing matches in this package.
	 */
	public static int getId(String name, String type, Context context)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getStringIdByName(String name, Context context)
	{
		return getId(name, "string", context);
	}

	public static int getLayoutIdByName(String name, Context context)
	{
		return getId(name, "layout", context);
	}

	public static int getDrawableByName(String name, Context context)
	{
		return getId(name, "drawable", context);
	}

	public static int getIdByName(String name, Context context)
	{
		return getId(name, "id", context);
	}

	public static String getStringWithUnityContext(String name,Object... values)
	{
		return getStringWithContext(name, UnityPlayer.currentActivity,values);
	}
	
	public static String getStringWithContext(String name,Context context,Object... values)
	{
		return context.getString(getStringIdByName(name, context), values);
	}

	public static String[] getStringArrayWithContext(String name, Context context)
	{
		// getIdentifier yields 0 for an unknown name, so a missing array returns null without
		// being looked up.
		int resID = getId(name, "array", context);
		if(resID != 0)
		{
			return context.getResources().getStringArray(resID);
		}
		return null;
	}
}
