package com.norvofen.union.extend.util;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class ResUtil
{

	/**
	 * Here id is the resource type and name is the resource name. They are passed to the overload
	 * below in swapped order.
	 */
	public static int getId(Context context,String id,String name)
	{
		return getId(name,id,context);
	}
	
	/**
	 * In this overload id is the resource name and name is the type, e.g. getId("title", "string",
	 * ctx). Returns 0 when nothing matches in this package.
	 */
	public static int getId(String id, String name, Context context)
	{
		return context.getResources().getIdentifier(id, name, context.getPackageName());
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
