/*
 * Plain fields for the IR LED mode, the light thresholds IR_DetLow and IR_DetHigh, and a day
 * schedule of three 32-bit words.
 */
package com.zenvonia.p2pComm;

/**
 * IR LED mode, light thresholds and schedule. Compared and copied field by field with
 * FieldComparer, so it declares no constants.
 */
public class P2PDataIRLedConfig
{
	public int IRLED_Config = 0;	// 0 auto, 1 by light level, 2 by schedule
	public int IR_Disabled = 0;
	public int IR_DetLow = 0;
	public int IR_DetHigh = 0;
	// 96 bits, one per 15 minutes of the day
	public int IRLED_SCH_0 = 0;
	public int IRLED_SCH_1 = 0;
	public int IRLED_SCH_2 = 0;
}
