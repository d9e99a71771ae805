/*
 * Converts dp to whole pixels with the screen density, rounding to the nearest pixel.
 */
package com.zenvonia.p2pComm.tools.CustomGallery;

import android.content.Context;

public class DpConverter
{
	public static int dip2px(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
