/*
 * Holds a device's dynamic DNS and UPnP settings. Capability and state flags are packed into
 * DDNSStatus, and separate string fields describe the embedded service and another DDNS service.
 */
package com.zenvonia.p2pComm;

public class P2PDataDDNSCfg
{
	public static final int IPCP_DDNSSTU_SUPPORT	= (1<<0);	// P2P support, must: '1'
	public static final int IPCP_DDNSSTU_EMBEBN	= (1<<1);	// P2P embedded ddns enable
	public static final int IPCP_DDNSSTU_UPNPSUPP	= (1<<2);	// P2P support UPnP
	public static final int IPCP_DDNSSTU_UPNPOK	= (1<<3);	// OK to UPNP
	public static final int IPCP_DDNSSTU_UPNPPORT	= (1<<4);	// OK to UPNP port translate

	public int DDNSStatus = 0;
	public int Port = 80;
	public int WAN_IPADDR = 0;
	public String EmbDDNSURL = "";
	public String EmbDDNSStatus = "";
	public String OthDDNSType = "";
	public String OthDDNSSev = "";
	public String OthDDNSDomain = "";
	public String OthDDNSUser = "";
	public String OthDDNSPwd = "";
	public String OthDDNSStatus = "";

	public boolean isSupportDDNS()
	{
		return (DDNSStatus & IPCP_DDNSSTU_SUPPORT) > 0 && DDNSStatus != 0xEEEEEEEE;
	}
	/**
	 * Tests only the embedded-DDNS enable bit; unlike isSupportDDNS, it does not require the
	 * support bit.
	 */
	public boolean isEmbDDNSEnabled()
	{
		return (DDNSStatus & IPCP_DDNSSTU_EMBEBN) > 0;
	}
}
