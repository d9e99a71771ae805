/*
 * Drag callbacks: a state change to moving, onBarMoving for each scroll step, then onBarMoveEnd
 * just before the state changes back.
 */
package com.zenvonia.p2pComm.TimeLine;

/**
 * Told by EsnTimeLineView when the user drags the time bar; times are the epoch milliseconds
 * under the centre cursor.
 */
public interface OnBarMoveListener {

    void onBarMoveStateChanged(boolean bMoving, long nTimeMili);

    void onBarMoving(long nTimeMili);

    void onBarMoveEnd(long nTimeMili);

    void onBarTouchDown();

    void onBarTouchUp();
}
