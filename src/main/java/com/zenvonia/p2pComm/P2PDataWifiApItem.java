/*
 * One scanned Wi-Fi access point, holding only its SSID.
 */
package com.zenvonia.p2pComm;

public class P2PDataWifiApItem
{
	public String ssid = "";
}
