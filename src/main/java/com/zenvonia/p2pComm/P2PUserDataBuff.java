/*
 * Holds a typed block of user data with its length; the buffer starts empty.
 */
package com.zenvonia.p2pComm;

public class P2PUserDataBuff 
{
	public int DataType;
	public int DataLen;
	public byte[] datBuff;
	
	public P2PUserDataBuff(){
		DataType = 0;
		DataLen = 0;
		datBuff = new byte[0];
	}
}
