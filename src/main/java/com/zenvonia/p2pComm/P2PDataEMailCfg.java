/*
 * Plain public fields for the SMTP account and receiver list; SMTPPort is 25 and SSLEnabled is 0
 * until set.
 */
package com.zenvonia.p2pComm;

/**
 * Alarm e-mail settings: the SMTP account that sends and the addresses that receive.
 */
public class P2PDataEMailCfg
{
	public String SMTPServer = "";
	public int SMTPPort = 25;
	public int SSLEnabled = 0;
	public String User = "";
	public String Pwd = "";
	public String Sender = "";
	public String Receivers = "";	// addresses separated by ';'
	public int Tag = 0;
}
