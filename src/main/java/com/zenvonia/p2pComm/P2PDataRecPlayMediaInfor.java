/*
 * Frame width, frame height and audio tag of the recording being played.
 */
package com.zenvonia.p2pComm;

/**
 * Media format of the SD card recording being played.
 */
public class P2PDataRecPlayMediaInfor
{
	public int FrmW = 0;
	public int FrmH = 0;
	public int AudioTag = 0;
}
