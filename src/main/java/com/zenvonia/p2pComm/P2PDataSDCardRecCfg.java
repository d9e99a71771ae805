/*
 * Plain fields for the SD card's size and free space, the recording state and mode, and a weekly
 * recording schedule; negative SDCardSize values are states, not sizes.
 */
package com.zenvonia.p2pComm;

/**
 * SD card state and recording settings. Compared and copied field by field with FieldComparer,
 * so it declares no constants.
 */
public class P2PDataSDCardRecCfg
{
	public int SDCardSize = 0;	// MB; -1 no card, -2 needs format, -3 formatting
	public int SDCardFree = 0;	// MB
	public int nRecStatus = 0;	// 0: idle
	public int nRecMode = 0;
	public int nRecLong = 0;
	public int nRecFrameW = 0;
	public int nRecFrameH = 0;
	public int bRecVoice = 0;
	public int bRecLoop = 0;
	// Schedule: day 0..6, three ints of 32 bits, one bit per 15 minutes
	public int SchData0_0 = 0;
	public int SchData0_1 = 0;
	public int SchData0_2 = 0;
	public int SchData1_0 = 0;
	public int SchData1_1 = 0;
	public int SchData1_2 = 0;
	public int SchData2_0 = 0;
	public int SchData2_1 = 0;
	public int SchData2_2 = 0;
	public int SchData3_0 = 0;
	public int SchData3_1 = 0;
	public int SchData3_2 = 0;
	public int SchData4_0 = 0;
	public int SchData4_1 = 0;
	public int SchData4_2 = 0;
	public int SchData5_0 = 0;
	public int SchData5_1 = 0;
	public int SchData5_2 = 0;
	public int SchData6_0 = 0;
	public int SchData6_1 = 0;
	/**
	 * Last of 21 words: 7 days of 3 words of 32 bits each give 96 quarter hours per day.
	 */
	public int SchData6_2 = 0;
}
