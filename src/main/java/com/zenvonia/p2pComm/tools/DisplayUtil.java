/*
 * Reads the screen width and height in pixels from the display metrics of the context's resources.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;

public class DisplayUtil
{
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
