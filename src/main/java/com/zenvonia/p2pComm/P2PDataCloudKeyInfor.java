/*
 * Describes one cloud key: its type, valid days, times and status. Static helpers parse key
 * strings, taking the type from the key's prefix and the day count from digits inside the part
 * before its dash. The start and end times are multiplied by 1000 before formatting.
 */
package com.zenvonia.p2pComm;

import com.zenvonia.p2pComm.TimeLine.TimeFormatter;

public class P2PDataCloudKeyInfor
{
	// Cloud Key Active Time
	public static final String[] KEY_HEAD={"D7M", "D7A", "D30M", "D30A"};
	public static final int KEY_TYPE_DAY7_MVDET			= 0;
	public static final int KEY_TYPE_DAY7_ALL				= 1;
	public static final int KEY_TYPE_DAY30_MVDET			= 2;
	public static final int KEY_TYPE_DAY30_ALL				= 3;

	public static final int KEY_STATUS_OK					= 0;
	public static final int KEY_STATUS_BIND				= 1;	// Key have been bind to uid
	public static final int KEY_STATUS_ACT					= 2;	// Key have been activated while bind uid
	public static final int KEY_STATUS_Expired				= 3;	// Key expired

	public static final int IPCP_CLDKEYREG_APPEND			= 0;
	public static final int IPCP_CLDKEYREG_RENEW			= 1;

	public String Key = "";
	public int Type = 0;	//KEY_TYPE_DAY7_MVDET, KEY_TYPE_DAY7_ALL, KEY_TYPE_DAY30_MVDET, KEY_TYPE_DAY30_ALL
	public int Days = 0;	// key valid days
	public long StartTmv = 0;	// start time
	public long EndTime = 0;
	public long UsedTime = 0;
	public int Status = 0;	//KEY_STATUS_OK, ... ... KEY_STATUS_Expired

	public String GetKeyStartTime()
	{
		return TimeFormatter.format(StartTmv*1000);
	}
	public String GetKeyEndTime()
	{
		return TimeFormatter.format(EndTime*1000);
	}
	/**
	 * Returns the part before the dash followed by "...." only when the key splits into exactly
	 * two parts. A key with no dash, or with more than one, is returned whole.
	 */
	public String GetKeyMaskShow()
	{
		String[] ss = Key.split("-");
		if(ss != null && ss.length == 2)
		{
			return ss[0] + "....";
		}
		return Key;
	}
	/**
	 * Returns the index of the first matching KEY_HEAD prefix, which lines up with the KEY_TYPE_
	 * constants, or -1 when none matches.
	 */
	static public int getKeyType(String szKey)
	{
		for(int i=0; i < KEY_HEAD.length; i++)
		{
			if(szKey.startsWith(KEY_HEAD[i]))
			{
				return i;
			}
		}
		return -1;
	}
	static public int getKeyActiveDays(String szKey)
	{
		int nDays = 0;
		String[] ss = szKey.split("-");
		if(ss != null && ss.length == 2)
		{
			int nLen = ss[0].length();
			if(nLen >= 10)
			{
				try
				{
					// For a first part of 10 characters this reads indices 3 to 5. If those three
					// characters are not a number, parseInt throws and nDays stays 0.
					String szD = ss[0].substring(nLen-7, nLen-4);
					nDays = Integer.parseInt(szD);
				}
				catch (Exception e)
				{
				}
			}
		}
		return nDays;
	}
}
