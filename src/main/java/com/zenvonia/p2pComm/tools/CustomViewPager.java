/*
 * A ViewPager whose swiping is off until setPagingEnabled(true) is called. While it is off, the
 * pager neither intercepts nor handles touches, so child views still get their events but a swipe
 * never changes the page.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager{

    private boolean pagingEnabled = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        // Returning false leaves the event unhandled by the pager, so no swipe starts.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (pagingEnabled) {
            return super.dispatchTouchEvent(event);
        }
        // In both states the event is passed on to the pager and its children as usual; the gating
        // is done in onInterceptTouchEvent and onTouchEvent.
        return super.dispatchTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled)
    {
        pagingEnabled = enabled;
    }
}
