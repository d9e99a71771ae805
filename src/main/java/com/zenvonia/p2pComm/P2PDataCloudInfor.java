package com.zenvonia.p2pComm;

/**
 * Plain data holder whose fields the caller fills in; the defaults are all zero.
 */
public class P2PDataCloudInfor
{
	public int SevCount = 0;		// number of cloud servers
	public int KeyCount = 0;	// activate keys
	public int SevStatus = 0;
	public long StartTmv = 0;
	public long EndTmv = 0;
}
