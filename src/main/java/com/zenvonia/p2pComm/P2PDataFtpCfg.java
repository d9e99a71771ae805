/*
 * Holds the FTP server, the port (21 until set), the account and the upload directory as plain
 * public fields.
 */
package com.zenvonia.p2pComm;

/**
 * FTP upload settings. Compared and copied field by field with FieldComparer.
 */
public class P2PDataFtpCfg
{
	public String FTPServer = "";
	public int Port = 21;
	public String User = "";
	public String Pwd = "";
	public String Dir = "";
	public int Tag = 0;
}
