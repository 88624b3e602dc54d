/*
 * Singleton queue of messages bound for Unity objects. pushMessage enqueues an object name, a
 * callback name and a parameter string. dispatchMessage sends each valid entry through
 * UnitySendMessage and then empties the queue. Every queue access is synchronized on the queue, so
 * pushes from other threads wait while a check or dispatch runs. The public pushMessage always
 * targets the object named GameEnter.
 */
package com.solrolin.netgame.arpg.plugin;

import com.norvofen.union.extend.util.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Queue;

public class PluginMsg
{
	private class UnityMessage
	{
		public String unityObj = null;	
		public String unityCallback = null;
		public String param = "";

		public UnityMessage(String obj, String callback, String param)
		{
			unityObj  = obj;
			unityCallback = callback;
			this.param = param;
		}

		/**
		 * Entries with a null object or callback are skipped by both the check and the dispatch.
		 */
		public boolean isVaild()
		{
			return unityObj != null && unityCallback != null;
		}
		
		public String toString(){
			return "obj:"+unityObj + " callback:"+ unityCallback + " param:"+param;
		}
	}
	
	private static PluginMsg instance;
	
	public void pushMessage(String unityCallback, String param)
	{
		pushMessage("GameEnter", unityCallback,param);
	}
	
	/**
	 * Reports whether any valid queued message uses the OnReciveSDKData callback, without removing
	 * anything.
	 */
	public boolean checkHasNetSDkMsg()
	{
		synchronized (msgQueue) 
		{
			for(UnityMessage msg : msgQueue)
			{
				if(!msg.isVaild())
				{
					continue;
				}
				
				if(msg.unityCallback.equals("OnReciveSDKData"))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void dispatchMessage()
	{
		synchronized (msgQueue) 
		{
			for(UnityMessage msg : msgQueue)
			{
				if(!msg.isVaild())
				{
					continue;
				}
				
				Logger.d(msg.toString());
				try {
					UnityPlayer.UnitySendMessage(msg.unityObj, msg.unityCallback, msg.param);
					
				} catch (UnsatisfiedLinkError e) {
					Logger.d("send message to Unity3D error:" + e.toString());
				} catch (Exception e){
					Logger.d("send message to Unity3D error:" + msg.toString());
				}
			}
			
			// Removes every entry, including skipped and failed ones, so nothing is retried.
			msgQueue.clear();
		}
	}
	
	public static synchronized PluginMsg getInstance(){
		if(instance == null)
		{
			instance = new PluginMsg();
		}
		
		return instance;
	}
	
	private Queue<UnityMessage> msgQueue = new LinkedList<UnityMessage>();
	
	private void pushMessage(String unityObj, String unityCallback, String... args )
	{
		// With no extra arguments, the message gets an empty parameter.
		if(args == null || args.length == 0)
		{
			synchronized (msgQueue) 
			{
				UnityMessage msg = new UnityMessage(unityObj, unityCallback, "");
				msgQueue.offer(msg);
			}
			
			return;
		}
		
		// Arguments are joined with '|' into a single parameter string
		StringBuilder sb = new StringBuilder();
		for(String str:args)
		{
			sb.append(str);
			sb.append('|');
		}
		
		// Drops the trailing separator, so arguments a and b become a|b.
		if(sb.length() >0 && sb.charAt(sb.length()-1) == '|')
		{
			sb.deleteCharAt(sb.length()-1);
		}
		
		synchronized (msgQueue) 
		{
			UnityMessage msg = new UnityMessage(unityObj, unityCallback, sb.toString());
			msgQueue.offer(msg);
		}
	}
	
	private PluginMsg(){
	}
}
