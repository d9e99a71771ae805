/*
 * A horizontal RecyclerView whose items each stand for one hour, with a fixed cursor drawn over
 * its middle. setCurrentTimeMillis scrolls the list so that a time sits under the cursor, except
 * while the user touches or drags it. A scroll listener turns drags into OnBarMoveListener calls,
 * and getCursorTime converts the centre pixel back into a time. currentTime is shared by these
 * paths: it holds the last play time, is replaced by the cursor time when a drag settles, and is
 * applied again after size or orientation changes.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal time bar: one EsnTimeLineItemView per hour, scrolled so that the time shown under the
 * centre cursor is the current play time. Dragging it reports the time under the cursor to the
 * OnBarMoveListener.
 */
public class EsnTimeLineView extends RecyclerView {

    private final EsnTimeLineAdapter adapter;
    private final LinearLayoutManager layoutManager;

    /**
     * May stay null; every call through it checks for null first.
     */
    private OnBarMoveListener moveListener = null;

    private long currentTime = System.currentTimeMillis();
    // True from touch down to touch up, and from the start of a drag until its scroll settles;
    // the play time does not move the bar meanwhile.
    private boolean touching = false;
    private boolean moving = false;
    private boolean landscape = false;

    private final Paint cursorPaint;
    private final Paint cursorShadowPaint;
    private final int cursorWidth = TimeFormatter.dpToPx(2);
    private final int cursorShadowWidth = TimeFormatter.dpToPx(8);

    public EsnTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        adapter = new EsnTimeLineAdapter(context);
        setAdapter(adapter);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(0xFFFABB64);
        cursorShadowPaint = new Paint();
        cursorShadowPaint.setAntiAlias(true);
        cursorShadowPaint.setColor(0x33FABB64);

        // A drag sets moving, and a fling after it keeps moving set through SETTLING. The end is
        // reported only at IDLE, when the settled cursor time becomes currentTime.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING && !moving) {
                    moving = true;
                    if (moveListener != null)
                        moveListener.onBarMoveStateChanged(true, getCursorTime());
                } else if (newState == SCROLL_STATE_IDLE && moving) {
                    moving = false;
                    currentTime = getCursorTime();
                    if (moveListener != null) {
                        moveListener.onBarMoveEnd(currentTime);
                        moveListener.onBarMoveStateChanged(false, currentTime);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reports every scroll step of a drag and its fling. Scrolls made by scrollToTime
                // are not reported, because moving is false during them.
                if (moving && moveListener != null)
                    moveListener.onBarMoving(getCursorTime());
            }
        });
    }

    public void setOnBarMoveListener(OnBarMoveListener listener) {
        moveListener = listener;
    }

    /**
     * Hands the colour source to the adapter and rebinds all items so they repaint with it.
     */
    public void setOnBarTimeItemDraw(OnBarTimeDrawListener listener) {
        adapter.setIndexResolver(listener);
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the bar so that the given time is under the cursor; ignored while the user holds or
     * drags the bar.
     */
    public void setCurrentTimeMillis(long timeMillis) {
        currentTime = timeMillis;
        if (!touching && !moving)
            scrollToTime(timeMillis);
    }

    /**
     * The bar's size changes with the orientation; the cursor is put back on the current time
     * once the new layout is done.
     */
    public void setLandscapeLayout(boolean landscape) {
        if (this.landscape == landscape)
            return;
        this.landscape = landscape;
        post(new Runnable() {
            @Override
            public void run() {
                setCurrentTimeMillis(currentTime);
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after this layout pass: items draw their labels from the bottom of viewHeight, so
        // it follows the bar's height, and the cursor keeps the current time at the new width.
        post(new Runnable() {
            @Override
            public void run() {
                if (h > 0)
                    adapter.setViewHeight(h);
                setCurrentTimeMillis(currentTime);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // touching is set before the event reaches the list, so a play-time update during this
        // gesture cannot make the bar jump.
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            if (moveListener != null)
                moveListener.onBarTouchDown();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // Cleared only after the list has seen the up event; a fling that starts there is still
        // covered by moving.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (moveListener != null)
                moveListener.onBarTouchUp();
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the cursor lies on top: first the wide translucent shadow,
        // then the narrow solid line, both centred on width / 2.
        super.dispatchDraw(canvas);
        float x = getWidth() / 2.0f;
        canvas.drawRect(x - cursorShadowWidth / 2.0f, 0, x + cursorShadowWidth / 2.0f, getHeight(), cursorShadowPaint);
        canvas.drawRect(x - cursorWidth / 2.0f, 0, x + cursorWidth / 2.0f, getHeight(), cursorPaint);
    }

    void scrollToTime(long timeMillis) {
        // Nothing can be placed before items and a width exist; onSizeChanged calls this again
        // once a width is known.
        int count = adapter.getItemCount();
        if (count == 0 || getWidth() == 0)
            return;
        // Hour index counted from the adapter's start and clamped to the items: with startTime 0,
        // a time of 5400000 gives 1, and times outside the range stick to the first or last hour.
        long pos = (timeMillis - adapter.startTime) / 3600000;
        if (pos < 0)
            pos = 0;
        else if (pos >= count)
            pos = count - 1;
        // Pixels from the item's left edge to the time. getHourScale acts as pixels per
        // millisecond here, the inverse of its use in getCursorTime.
        int offsetInItem = (int) ((timeMillis - adapter.getSlotTime((int) pos)) * adapter.getHourScale());
        // Puts the item's left edge that many pixels left of centre: with width 1000 and offset
        // 150 the edge lands at 350, so the time sits at 500, under the cursor.
        layoutManager.scrollToPositionWithOffset((int) pos, getWidth() / 2 - offsetInItem);
    }

    /**
     * The time under the centre cursor, read from the hour item that lies there.
     */
    long getCursorTime() {
        float x = getWidth() / 2.0f;
        View child = findChildViewUnder(x, getHeight() / 2.0f);
        // Falls back to the stored time when no item, or no adapter position, lies under the
        // centre, for example during a layout.
        if (child == null)
            return currentTime;
        int pos = getChildAdapterPosition(child);
        if (pos == NO_POSITION)
            return currentTime;
        // Inverse of scrollToTime: the cursor's pixel distance into the item, divided by the
        // scale, is added to the item's start time.
        return adapter.getSlotTime(pos) + (long) ((x - child.getLeft()) / adapter.getHourScale());
    }
}
