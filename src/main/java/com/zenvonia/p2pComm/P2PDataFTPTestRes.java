/*
 * Result code and message of an FTP upload test, as plain fields.
 */
package com.zenvonia.p2pComm;

public class P2PDataFTPTestRes
{
	public int Result = 0;	// 0 pending, 1 ok, other: failed with Msg
	public String Msg = "";
}
