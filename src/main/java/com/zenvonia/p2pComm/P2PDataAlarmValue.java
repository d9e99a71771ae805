/*
 * Plain holder of an alarm's type and value; comparing Tag with the last one seen shows whether a
 * report is new.
 */
package com.zenvonia.p2pComm;

/**
 * The last alarm value a device reported. Tag changes with every new report.
 */
public class P2PDataAlarmValue
{
	public int ALMTYPE = 0;
	public int ALMValue = 0;
	public int Tag = 0;
}
