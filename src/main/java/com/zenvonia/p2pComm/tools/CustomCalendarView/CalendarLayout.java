/*
 * A LinearLayout that reports whether its CalendarView child is showing the day grid.
 */
package com.zenvonia.p2pComm.tools.CustomCalendarView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds the CalendarView. It is expanded while the calendar shows a month, and collapsed while
 * it shows the year's month picker.
 */
public class CalendarLayout extends LinearLayout
{
	public CalendarLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isExpand()
	{
		// Only the first CalendarView child is asked; with no such child the layout counts as
		// expanded.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof CalendarView)
				return !((CalendarView) getChildAt(i)).isYearSelectShown();
		}
		return true;
	}
}
