/*
 * Carries access-point settings as plain fields: SSID, password, auth/encryption code and an
 * enabled flag.
 */
package com.zenvonia.p2pComm;

public class P2PDataAPMode 
{
	public String ssid = "";
	public String Pwd = "";
	public int AuthEnc = 0;
	public int Enabled = 0;
}
