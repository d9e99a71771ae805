/*
 * Turns touch input on a GL video surface into zoom, pan and tap actions for the inherited
 * renderer and an optional TouchListener. onTouchEvent sends single-finger events to a
 * GestureDetector and multi-finger events to a ScaleGestureDetector. Their listener classes either
 * pass changes straight to the renderer in VR mode or update the scale and normalized offset
 * fields here. A daemon Timer ticks every 20 ms and posts message 0 to a Handler, whose
 * handleMessage calls onRefreshMessage; that step advances the auto zoom-back and asks the
 * renderer for a frame. init starts the timer, onDetachedFromWindow cancels it, and it is rebuilt
 * when the view is attached again.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class GLESMyCamView extends GLESMySurface
{
	/**
	 * scaleRate is the non-VR zoom and never drops below 1. focusX/focusY and offsetX/offsetY are
	 * fractions of the view size once normalizeFocus has run, and offsetX starts at -1 to mark
	 * that no pinch has set it yet.
	 */
	public float scaleRate,focusX,focusY,lastScale,offsetX,offsetY,flingVelocityX,flingVelocityY;
	public float lastDeltaX, lastDeltaY;
	private int touchX, touchY;
	private boolean multiTouchActive = false;

	private boolean gestureEnabled = true;
	private GestureDetector gestureDetector = null;
	private ScaleGestureDetector scaleDetector = null;
	private boolean autoZooming = false;
	/**
	 * Refresh ticks still to wait before easing back; startAutoZoom sets it and onRefreshMessage
	 * counts it down.
	 */
	volatile int autoZoomCountdown = 0;
	private Timer refreshTimer;

	public GLESMyCamView(Context context) {
		super(context);
		init();
	}

	public GLESMyCamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setGestureEnabled(boolean enabled) {
		gestureEnabled = enabled;
	}

	void init()
	{
		if(gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), new GestureListener());
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

			scaleRate = 1.0f;
			lastScale = 1.0f;
			offsetX = -1.0f;
			offsetY = -1.0f;
			lastDeltaX = 0.0f;
			lastDeltaY = 0.0f;
			flingVelocityX = 0.0f;
			flingVelocityY = 0.0f;

			refreshTimer = new Timer(true);
			// Starts after one second and repeats every 20 ms. refreshTask is a field initializer,
			// so it already exists when the constructor calls init.
			refreshTimer.schedule(refreshTask, 1000, 20);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A cancelled Timer cannot schedule again and a TimerTask can be scheduled only once, so
		// both are recreated after a detach.
		if (refreshTimer == null) {
			refreshTimer = new Timer(true);
			refreshTask = new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(0);
				}
			};
			refreshTimer.schedule(refreshTask, 1000, 20);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// Drops ticks that are already queued so no refresh reaches the renderer after detach.
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}
	/* ============ camera zoom ============ */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			if(renderer.isVrMode()) {
				nvcP2PComm.VRNDonDoubleTap(renderer.renderIndex, (int) e.getX(), (int) e.getY());
			} else {
				if (listener != null) {
					listener.onDoubleTapped();
				}
			}

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap reports the same point as start and end, which sets it apart from the swipe
			// reports sent from onScroll.
			if (listener != null) {
				listener.onTap((int)e.getX(), (int)e.getY(), (int)e.getX(), (int)e.getY());
			}
			renderer.onSingleTapUp((int)e.getX(),(int)e.getY());
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			// Fling speed is recorded only while zoomed in.
			if (scaleRate > 1.0f) {
				flingVelocityX = velocityX;
				flingVelocityY = velocityY;
			} else if (e1.getPointerCount() == 1 && absDiff(e1.getX(), e2.getX()) > 80.0f) {
				if(renderer.isVrMode()) {

				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Long presses go to the native side with the render index whether or not VR mode is
			// on.
			nvcP2PComm.VRNDonLongPress(renderer.renderIndex,(int)e.getX(),(int)e.getY());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			if(!gestureEnabled) return true;
			if(renderer.isVrMode())
			{
				if (renderer.isLenShowMode1()) {
					// lock the scroll to the dominant axis
					if (distanceX * distanceX > distanceY * distanceY)
						renderer.mode = 1;
					else
						renderer.mode = 2;
					// The axis is chosen again on every event, and the step is a fifth of the
					// finger movement, negated. For example, distanceX 30 and distanceY 10 give
					// mode 1 and renderer.onScroll(-6, 0).
					if (renderer.mode == 1) {
						distanceX = distanceX / 5;
						renderer.onScroll(distanceX * -1, 0);
					} else if (renderer.mode == 2) {
						distanceY = distanceY / 5;
						renderer.onScroll(0, distanceY * -1);
					}
				} else if (renderer.isLenShowMode3()){
					float yScroll;
					if (Math.abs(distanceX) > Math.abs(distanceY)){
						yScroll = 0;
						// Horizontal movement over 50 px is clamped to ±50, so at most ±10 reaches
						// the renderer after the division by 5. Vertical movement is divided by
						// 20, with its sign flipped unless the camera type is 3.
						if (distanceX / 5 > 10)
							distanceX = 50;
						else if (distanceX / 5 < -10)
							distanceX = -50;
					}else{
						yScroll = distanceY ;
						if (renderer.getCameraType() == 3)
							yScroll = yScroll/ 20;
						else
							yScroll = (yScroll *-1)/20;
						distanceX = 0;
					}
					renderer.onScroll(distanceX/5, yScroll);
				} else if (renderer.getLenShowStatus() == 0){
					// Uses the same horizontal clamp as above; vertical movement is divided by 50
					// and negated unless isLenShowMode2 is true.
					if (distanceX / 5 > 10)
						distanceX = 50;
					else if (distanceX / 5 < -10)
						distanceX = -50;
					if (renderer.isLenShowMode2())
						distanceY = distanceY / 50;
					else
						distanceY = (distanceY * -1) / 50;
					renderer.onScroll(distanceX / 5, distanceY);
				} else if (scaleRate > 1.0f) {
					panVideo(distanceX, distanceY);
				}
			}
			else
			{
				// With no zoom, the drag is reported to the listener as a swipe from the first
				// down point to the current point.
				if (renderer.getScaleFactor() == 1.0f) {
					if (listener != null) {
						listener.onTap((int)e1.getX(), (int)e1.getY(), (int)e2.getX(), (int)e2.getY());
					}
				} else {
					float x = 0, y = 0;
					// Any movement over 2 px in a direction becomes a fixed 0.015 step, so speed
					// does not matter. For example, distanceX 12 and distanceY -1 give
					// renderer.onScroll(0.015, 0).
					float tmp = 2.0f;
					if (distanceX > tmp)
						x = 0.015f;
					else if (distanceX < -tmp)
						x = -0.015f;
					else
						x = 0;
					if (distanceY > tmp)
						y = 0.015f;
					else if (distanceY < -tmp)
						y = -0.015f;
					else
						y = 0;

					renderer.onScroll(x, y);
				}
			}
			return true;
		}
	}

	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if(!gestureEnabled) return true;
			if(renderer.isVrMode()) {
				renderer.setScaleFactor(detector.getScaleFactor());
				return true;
			}
			// The scale is relative to the value at the end of the last pinch and never drops
			// below 1. For example, lastScale 1.2 with factor 0.8 gives 0.96, which is stored as
			// 1.0.
			if (lastScale * detector.getScaleFactor() < 1.0f) {
				scaleRate = 1.0f;
			} else {
				scaleRate = lastScale * detector.getScaleFactor();
			}
			setScale(detector.getScaleFactor());
			// Returning false makes the detector keep accumulating, so getScaleFactor stays
			// relative to the start of this pinch, which the multiplication by lastScale relies
			// on.
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();
			normalizeFocus();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Saving the final scale lets the next pinch continue from it.
			lastScale = scaleRate;
		}

	}

	/**
	 * onTap serves both taps (start equals end) and swipes at no zoom; onTouchDown gets raw screen
	 * coordinates.
	 */
	public interface TouchListener {
		abstract boolean onTap(int sx, int sy, int ex, int ey);
		abstract boolean onTouchDown(int x, int y);
		abstract boolean onDoubleTapped();
	}

	public TouchListener listener = null;


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Multi-touch goes only to the scale detector, single touch only to the gesture detector;
		// once a second finger lands the gesture detector is cancelled until the next first touch.
		if(event.getPointerCount()!=1) {
			if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && !multiTouchActive) {
				multiTouchActive = true;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				gestureDetector.onTouchEvent(cancel);
				cancel.recycle();
			}
			scaleDetector.onTouchEvent(event);
		}
		else {
			if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				multiTouchActive = false;
			}
			if(!multiTouchActive) {
				gestureDetector.onTouchEvent(event);
			}
		}
		// getAction here matches only the first finger going down and the last finger going up,
		// since the extra-pointer actions use other codes.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if (listener != null) {
				touchX = (int)event.getRawX();
				touchY = (int)event.getRawY();
				listener.onTouchDown(touchX, touchY);
			}
		}
		if(event.getAction() == MotionEvent.ACTION_UP) {
			// Clearing the mode lets the next VR drag pick its axis again.
			renderer.mode = 0;
		}
		// Always returns true, so the view keeps receiving the rest of each gesture.
		return true;
	}


	TimerTask refreshTask = new TimerTask() {
		public void run() {
			Message message = Message.obtain();
			message.what = 0;
			handler.sendMessage(message);
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					onRefreshMessage(msg);
				}
				break;
			}
		}
	};

	public void onRefreshMessage(Message msg)
	{
		// While auto zoom is active, 10 ticks (about 200 ms at the 20 ms period) pass first, and
		// each later tick eases the zoom back. A frame is requested on every tick either way.
		if (autoZooming) {
			if (autoZoomCountdown > 0) {
				autoZoomCountdown--;
			} else {
				easeZoomBack();
			}
		}
		renderer.requestFrame();
	}

	void easeZoomBack()
	{
		// Passes the gap up to 1.0, capped at 0.015 per tick. For example, a factor of 0.55 passes
		// 0.015 and a factor of 0.99 passes 0.01. Auto zoom ends once the factor reaches 1.0.
		final float SNAP = 1.5f / 100;
		float rate = renderer.getScaleFactor();
		if (rate < 1.0f) {
			float d = 1.0f - rate;
			renderer.setScaleFactor(d > SNAP ? SNAP : d);
		} else {
			autoZooming = false;
		}
	}


	public void startAutoZoom()
	{
		final int pauseFrames = 10;
		autoZoomCountdown = pauseFrames;
		autoZooming = true;
	}

	public float getCurrScaleRate() {
		return scaleRate;
	}

	void setScale(float rate)
	{
		float delta;
		if(rate < 1) {
			// Pinching in is ignored while the zoom is easing back, so the two do not work against
			// each other.
			if (autoZooming) return;
			// Each pinch event moves the renderer by a fixed 0.05 step whatever the detector's
			// factor is; only the direction counts.
			delta = -0.05f;
		}
		else
			delta = 0.05f;

		renderer.setScaleFactor(delta);
		float rate2 = renderer.getScaleFactor();
		GLLog.error("GLES","setScale RATE:" + rate + ", NewRate :" + rate2);
		// Falling below 0.6 starts the auto zoom-back with its 10-tick pause.
		if(rate2 < 0.6f && !autoZooming)
		{
			autoZooming = true;
			startAutoZoom();
		}
	}

	private float absDiff(float x1, float x2) {
		float diff = x1 - x2;
		return diff < 0 ? -diff : diff;
	}

	/* ============ camera move ============ */
	public void panVideo(float deltaX, float deltaY) {
		Logger.logWarn("VR","PanVideo X: "+deltaX+", Y:"+deltaY);
		// Pixels become fractions of the view, shrunk by the zoom. With width 1000 and scaleRate
		// 2, a 100 px drag moves offsetX by 0.05.
		deltaX = deltaX / getWidth() / scaleRate;
		deltaY = deltaY / getHeight() / scaleRate;
		offsetX += deltaX;
		offsetY += deltaY;
		clampOffset();
		lastDeltaX = deltaX;
		lastDeltaY = deltaY;
	}

	public void clampOffset() {
		// w is the visible fraction on each axis, and each edge is pulled back inside 0..1. For
		// example, with scaleRate 2, focusX 0.5 and offsetX 0.1, minX is -0.15, so offsetX becomes
		// 0.25.
		float w = 1.0f / scaleRate;
		float minX = offsetX - w * focusX;
		float maxX = minX + w;
		float minY = offsetY - w * focusY;
		float maxY = minY + w;
		if (minX < 0)
			offsetX = w * focusX;
		if (maxX > 1)
			offsetX = 1 - w + w * focusX;
		if (minY < 0)
			offsetY = 0 + w * focusY;
		if (maxY > 1)
			offsetY = 1 - w + w * focusY;
	}

	public void normalizeFocus() {
		focusX = focusX / getWidth();
		focusY = focusY / getHeight();
		// The first pinch (offsetX still -1) takes the focus as the offset; later pinches add the
		// focus scaled down by the current zoom.
		if(offsetX < 0) {
			offsetX = focusX;
			offsetY = focusY;
		} else {
			offsetX += focusX / scaleRate;
			offsetY += focusY / scaleRate;
		}
	}

}
