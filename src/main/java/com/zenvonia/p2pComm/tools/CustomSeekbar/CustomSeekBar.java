/*
 * Draws a grey track, a theme-coloured filled part and a thumb circle, mapping progress linearly
 * from 0..max onto the track between insets of one thumb radius. When dragging is allowed, a touch
 * maps its x back through the same formula and goes through setProgress, which clamps the value
 * and redraws.
 */
package com.zenvonia.p2pComm.tools.CustomSeekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvonia.BVCAM.R;

/**
 * A horizontal bar with a round thumb. Its only use is the 180-second countdown of the Wi-Fi
 * setup, so the range is 0..180. When draggable, a touch moves the thumb.
 */
public class CustomSeekBar extends View
{
	private float max = 180f;
	private float progress = 0f;
	private boolean draggable = true;
	private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomSeekBar(Context context)
	{
		this(context, null);
	}

	public CustomSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		trackPaint.setColor(0xFFD0D0D0);
		trackPaint.setStrokeWidth(4 * density);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(getResources().getColor(R.color.clr_AppTheme));
		progressPaint.setStrokeWidth(4 * density);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setDraggable(boolean draggable)
	{
		this.draggable = draggable;
	}

	public void setProgress(float progress)
	{
		// Clamping pins the thumb to 0 or max when a drag goes past either end.
		this.progress = Math.max(0f, Math.min(max, progress));
		invalidate();
	}

	private float thumbRadius()
	{
		// At most 8 dp, and never more than half the height, so the thumb fits vertically.
		return Math.min(getHeight() / 2f, 8 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float r = thumbRadius();
		// Insetting both ends by the radius keeps the whole thumb visible at 0 and at max.
		float left = getPaddingLeft() + r;
		float right = getWidth() - getPaddingRight() - r;
		float y = getHeight() / 2f;
		// e.g. radius 8, no padding, width 216 and progress 90 of 180: the track runs 8..208, so
		// the thumb sits at 108.
		float x = left + (right - left) * progress / max;
		canvas.drawLine(left, y, right, y, trackPaint);
		canvas.drawLine(left, y, x, y, progressPaint);
		canvas.drawCircle(x, y, r, progressPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false leaves the event to other handlers.
		if (!draggable)
			return false;
		float r = thumbRadius();
		float left = getPaddingLeft() + r;
		float right = getWidth() - getPaddingRight() - r;
		if (right > left)
			setProgress((event.getX() - left) * max / (right - left));
		return true;
	}
}
