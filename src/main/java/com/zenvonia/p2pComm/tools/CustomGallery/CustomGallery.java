/*
 * Shares gestures between paging and the zoom of the selected CustomImageView. Every touch goes
 * first to a double-tap detector and then to Gallery. While the page is zoomed, scrolls and flings
 * go to the page; otherwise a fling turns exactly one page through key handling. A single tap
 * keeps Gallery's handling and is also passed to the snapshot view when one is set.
 */
package com.zenvonia.p2pComm.tools.CustomGallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.zenvonia.BaseESNApp.CamSnapshotView;

/**
 * A gallery of full-size pictures (CustomImageView pages) that turns one page per swipe. A double
 * tap zooms the picture in or out; while it is zoomed, a swipe moves the picture instead of the
 * page. A tap is reported to the snapshot screen.
 */
public class CustomGallery extends Gallery
{
	private CamSnapshotView snapshotView;
	private GestureDetector doubleTapDetector;

	public CustomGallery(Context context)
	{
		this(context, null);
	}

	public CustomGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				CustomImageView page = getSelectedPage();
				if (page == null)
					return false;
				// Converts the touch into the page's own coordinates by subtracting the page's
				// position in the gallery.
				page.toggleZoom(e.getX() - page.getLeft(), e.getY() - page.getTop());
				return true;
			}
		});
	}

	public void setSnapshotView(CamSnapshotView snapshotView)
	{
		this.snapshotView = snapshotView;
	}

	private CustomImageView getSelectedPage()
	{
		View v = getSelectedView();
		return (v instanceof CustomImageView) ? (CustomImageView) v : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector only watches and its result is ignored, so Gallery still sees every event.
		doubleTapDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		CustomImageView page = getSelectedPage();
		if (page != null && page.isZoomed()) {
			// Gallery's distances run from the new point back to the last one, so they are negated
			// to move the picture with the finger.
			page.panBy(-distanceX, -distanceY);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		CustomImageView page = getSelectedPage();
		// The fling is consumed, so a zoomed picture is not paged away.
		if (page != null && page.isZoomed())
			return true;
		// A key step turns one page instead of Gallery's momentum scroll; a rightward fling
		// (positive velocity) goes to the previous page.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Gallery's own handling runs first, and the selected page is read after it.
		boolean handled = super.onSingleTapUp(e);
		CustomImageView page = getSelectedPage();
		if (snapshotView != null && page != null)
			snapshotView.onImageClicked(page);
		return handled;
	}
}
