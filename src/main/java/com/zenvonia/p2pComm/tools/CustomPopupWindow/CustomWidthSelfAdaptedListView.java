/*
 * Sets its own width before ListView measures, by building and measuring every adapter row without
 * limits and taking the widest plus padding. An EXACTLY width is left as given, AT_MOST caps the
 * result, and UNSPECIFIED uses it as is.
 */
package com.zenvonia.p2pComm.tools.CustomPopupWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list as wide as its widest row (within the width it is given), for popups that wrap their
 * content.
 */
public class CustomWidthSelfAdaptedListView extends ListView
{
	public CustomWidthSelfAdaptedListView(Context context)
	{
		super(context);
	}

	public CustomWidthSelfAdaptedListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = getPaddingLeft() + getPaddingRight() + widestRow();
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
				width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
			// Passed on as EXACTLY, so ListView keeps this width.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int widestRow()
	{
		ListAdapter adapter = getAdapter();
		// With no adapter, the width is the padding alone.
		if (adapter == null)
			return 0;
		int widest = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			// No recycled view is passed, so each measure builds every row anew.
			View row = adapter.getView(i, null, this);
			if (row.getLayoutParams() == null)
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.measure(unspecified, unspecified);
			widest = Math.max(widest, row.getMeasuredWidth());
		}
		return widest;
	}
}
