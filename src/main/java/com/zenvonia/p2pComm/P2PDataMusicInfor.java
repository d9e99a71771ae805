/*
 * Number of music files on the device, kept in a single plain field.
 */
package com.zenvonia.p2pComm;

public class P2PDataMusicInfor
{
	public int FileCount = 0;	// files readable by index with readP2PDevMuiscFile
}
