/*
 * Holds how many access points a Wi-Fi scan found.
 */
package com.zenvonia.p2pComm;

public class P2PDataWifiInfor
{
	public int number = 0;	// count of scanned access points
}
