/*
 * Holds a schedule clock's active, delay and repeat settings, together with its current mode,
 * timer and repeat count.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchClockActive
{
	public int ActiveTime = 0;
	public int DelayTime = 0;
	public int RepeatTimes = 0;
	public int nCurrMode = 0;		// 0,1,2,3: P2PDEV_SCH_DEF/RELAY/LED(IO)/CLOCK
	public int nCurrTimer = 0;
	public int nCurrRepeats = 0;
}
