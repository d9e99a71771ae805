/*
 * Static wrappers around android.util.Log that use the caller's class name as the tag, while
 * logMessage always uses "ESNLog". logDebug discards its input, so the debug call inside logError
 * has no effect.
 */
package com.zenvonia.p2pComm.tools;

import android.util.Log;

public class Logger 
{
    public static String tag = "";
    
    public static void logMessage(String msg)
    {
		Log.i("ESNLog",msg);
    }
	public static void logError(String className,String msg)
	{
		logDebug(className,":\t->" + msg + "\n");
		
		// Only a non-null message reaches Log.e.
		if (msg != null)
		Log.e(className, msg);
	}
	
	public static void logWarn(String className,String msg)
	{
		Log.w(className, msg);
	}
	
	public static void logInfo(String className,String msg)
	{
		Log.i(className, msg);
	}
	
	public static void logDebug(String className,String msg)
	{
		// 调试输出已关闭
	}
	
	public static void logWarning(String className,String msg)
	{
		Log.w(className, msg);
	}	
	
}
