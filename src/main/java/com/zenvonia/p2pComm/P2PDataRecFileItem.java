package com.zenvonia.p2pComm;

public class P2PDataRecFileItem
{
	public String NamePath = "";
	public int RecStart = 0;	// time code of RecStart
	public int RecEnd = 0;
	public int Size = 0;
	public int tag = 0;
}
