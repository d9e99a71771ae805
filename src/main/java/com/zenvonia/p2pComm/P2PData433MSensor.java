/*
 * Holds the name, store slot and learned code of one 433 MHz sensor as plain public fields.
 */
package com.zenvonia.p2pComm;

/**
 * One stored 433 MHz sensor. Code 0 marks a slot whose code is still being learned.
 */
public class P2PData433MSensor
{
	public String Name = "";
	public int StoreIndex = 0;
	public int Code = 0;
}
