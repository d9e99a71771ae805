/*
 * Defines the schedule mode codes 0 to 3 and holds the maximum and current number of schedules.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchInfor
{
	public static final int P2PDEV_SCH_DEF			= 0;
	public static final int P2PDEV_SCH_RELAY		= 1;
	public static final int P2PDEV_SCH_LED			= 2;
	public static final int P2PDEV_SCH_CLOCK		= 3;	// includes alarm clock of system

	public int SchMax = 0;
	public int SchCount = 0;
}
