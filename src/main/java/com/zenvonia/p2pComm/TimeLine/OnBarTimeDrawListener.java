/*
 * Lets the time bar ask its owner which colour to paint each period.
 */
package com.zenvonia.p2pComm.TimeLine;

/**
 * Gives the bar colour (ARGB) for the period of periodSec seconds starting at beginMs.
 */
public interface OnBarTimeDrawListener {

    int getTimeItemColor(long beginMs, int periodSec);
}
