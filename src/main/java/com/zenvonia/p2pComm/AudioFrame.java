/*
 * Carries one audio frame: its bytes, used length and type code.
 */
package com.zenvonia.p2pComm;

public class AudioFrame
{
	public byte[] data;
	public int length;
	public int type;
}
