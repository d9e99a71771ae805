/*
 * Holds NTP time settings, with the date-format options packed into Tag. The low six bits give the
 * date order, bit 6 selects a 12-hour view and bit 7 says the device supports date formats.
 */
package com.zenvonia.p2pComm;

public class P2PDataNTPCfg
{
	public final int IPCP_NTPTAG_DFMTMASK		= (0x3F);
	public final int IPCP_NTPTAG_DFMTSUPP		= (1<<7);	// date format support flag, 1 for supported
	public final int IPCP_NTPTAG_HOUR12		= (1<<6);
	public final int IPCP_NTPTAG_YMD			= (0);
	public final int IPCP_NTPTAG_DMY			= (1);
	public final int IPCP_NTPTAG_MDY			= (2);

	public int TimeV = 0;
	public String TimeZone = "";
	public String TimeSev = "";
	public int NTPInterv = 0;
	public int DSTEnabled = 0;
	public int Tag = 0;

	public boolean isSupportDateFmt()
	{
		return (Tag & IPCP_NTPTAG_DFMTSUPP) > 0;
	}
	public boolean isHour12View()
	{
		return isSupportDateFmt() && (Tag & IPCP_NTPTAG_HOUR12) > 0;
	}
	public void setHour12View(boolean b12)
	{
		if(b12) Tag |= IPCP_NTPTAG_HOUR12;
		else Tag &= ~IPCP_NTPTAG_HOUR12;
	}
	public int getDateShowFmt()
	{
		return Tag & IPCP_NTPTAG_DFMTMASK;
	}
	/**
	 * A negative format becomes YMD, and any choice other than YMD also turns on the 12-hour view.
	 * For example, DMY (1) sets the low bits to 1 and also sets bit 6.
	 */
	public void SetDateShowFmt(int nDateFmt)
	{
		if(nDateFmt < IPCP_NTPTAG_YMD) nDateFmt = IPCP_NTPTAG_YMD;
		Tag &= ~IPCP_NTPTAG_DFMTMASK;
		Tag |= nDateFmt;
		setHour12View(nDateFmt != IPCP_NTPTAG_YMD);
	}
}
