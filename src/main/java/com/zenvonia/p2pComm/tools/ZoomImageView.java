package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Image view with pinch zoom, animated double-tap zoom and drag panning, bounded between the fit
 * scale and four times it.
 */
public class ZoomImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener,
		View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
	private Matrix imageMatrix;
	private boolean initialized;
	private float minScale;
	private float doubleTapScale;
	private float maxScale;
	private ScaleGestureDetector scaleDetector;
	private int pointerCount;
	private float lastFocusX;
	private float lastFocusY;
	private GestureDetector gestureDetector;
	private boolean dragging;
	private boolean horizontalScroll;
	private boolean verticalScroll;
	private int touchSlop;
	private boolean animating;
	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		imageMatrix = new Matrix();
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ImageView.ScaleType.MATRIX);
		setOnTouchListener(this);
		// Distance in pixels a finger must move before a drag starts.
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.scaleDetector = new ScaleGestureDetector(context, this);
		// Create our gesture detector that detect a double-tap
		this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				// Double taps are ignored while a ScaleAnimator runs; it clears the flag when
				// done.
				if (!animating && initialized) {
					final float x = event.getX();
					final float y = event.getY();
					// Add a mini delay each few pixels to create an animation effect
					if (getScale() < doubleTapScale) {
						// 16 ms is about one frame at 60 Hz.
						postDelayed(new ScaleAnimator(doubleTapScale, x, y), 16);
						animating = true;
					} else {
						postDelayed(new ScaleAnimator(minScale, x, y), 16);
						animating = true;
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onGlobalLayout() {
		// The fit runs once, on the first layout that has a drawable; later size or drawable
		// changes do not refit.
		if (!initialized) {
			final int vWidth = getWidth();
			final int vHeight = getHeight();

			final Drawable drawable = getDrawable();
			if (drawable != null) {
				final int dHeight = drawable.getIntrinsicHeight();
				final int dWidth = drawable.getIntrinsicWidth();

				float scale = 1.0f;
				// A 2000x400 drawable in a 1000x800 view gets 0.5, and a 500x400 one gets 2, so
				// small images are enlarged. A side equal to the view's matches no branch and can
				// leave scale at 1.
				if (dHeight > vHeight && dWidth < vWidth) {
					// Then we have to fit it
					scale = 1.0f * vHeight / dHeight;
				} else if (dWidth > vWidth && dHeight < vHeight) {
					// Then we have to fit it
					scale = 1.0f * vWidth / dWidth;
				}

				// If both dimensions are larger than the display metrics then we find the smaller
				// scale in order to fit in the image view.
				if (dWidth > vWidth && dHeight > vHeight) {
					// If the width is larger then we also have to fit it
					scale = Math.min(1.0f * vWidth / dWidth, 1.0f * vHeight / dHeight);
				}

				// If both dimensions are smaller than the display metrics view then we find the smaller
				// scale in order to fit in the image view.
				if (dWidth < vWidth && dHeight < vHeight) {
					// Then we have to fit it
					scale = Math.min(1.0f * vWidth / dWidth, 1.0f * vHeight / dHeight);
				}

				this.minScale = scale;
				// E.g. a fit of 0.5 gives 1.0 on double tap and 2.0 at most.
				this.maxScale = minScale * 4;
				this.doubleTapScale = minScale * 2;

				// Center the image in the view
				int left = getWidth() / 2 - dWidth / 2;
				int top = getHeight() / 2 - dHeight / 2;
				// Translate first to centre the unscaled image, then scale about the view centre
				// so it stays centred.
				this.imageMatrix.postTranslate(left, top);
				this.imageMatrix.postScale(scale, scale, vWidth / 2, vHeight / 2);
				setImageMatrix(this.imageMatrix);
				initialized = true;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Add an observer to track the image view coordinates. When the image view
		// layout is known we can scale the image to fit in the image view.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Remove the observer to track the layout changes.
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	public float getScale() {
		float[] values = new float[9];
		imageMatrix.getValues(values);
		// Valid because only uniform scales and translations are ever applied to the matrix.
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = getScale();
		float scaleFactor = detector.getScaleFactor();

		// Zooming in stops at maxScale and zooming out at minScale. The factor is clamped so the
		// bound is hit exactly: with maxScale 4, 3.8 x 1.1 becomes 3.8 x (4/3.8).
		if (getDrawable() != null && ((scale < maxScale && scaleFactor > 1.0f) ||
				(scale > minScale && scaleFactor < 1.0f))) {
			// Prevent zooming over/under desired levels.
			if (scale * scaleFactor < minScale) {
				scaleFactor = minScale / scale;
			}

			if (scale * scaleFactor > maxScale) {
				scaleFactor = maxScale / scale;
			}

			imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
			// Scaling about the fingers can open gaps at the edges; centerImage closes them before
			// the matrix is applied.
			centerImage();
			setImageMatrix(imageMatrix);
		}

		return true;
	}

	/**
	 * Drawable bounds mapped into view coordinates; empty when there is no drawable.
	 */
	private RectF getMatrixRectF() {
		Matrix matrix = imageMatrix;
		RectF rect = new RectF();
		Drawable d = getDrawable();
		if(null != d){
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(rect);
		}
		return rect;
	}

	/**
	 * On an axis where the image is at least as large as the view, edge gaps are removed. On a
	 * smaller axis the image is centred, e.g. a view of 1000 and an image at 100..700 shift by
	 * 100.
	 */
	private void centerImage() {
		RectF displayRect = getMatrixRectF();

		float deltaX = 0;
		float deltaY = 0;

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();

		if (displayRect.width() >= viewWidth) {
			// Align the image with the edges of the screen
			if (displayRect.left > 0) {
				// Align with left edge
				deltaX = -displayRect.left;
			}

			if (displayRect.right < viewWidth) {
				// Align with right edge
				deltaX = viewWidth - displayRect.right;
			}
		}

		if (displayRect.height() >= viewHeight) {
			// Align the image with the edges of the screen
			if (displayRect.top > 0) {
				// Align with top edge
				deltaY = -displayRect.top;
			}

			if (displayRect.bottom < viewHeight) {
				// Align with bottom edge
				deltaY = viewHeight - displayRect.bottom;
			}
		}

		// Center the image in the view (in case it's smaller than the view dimensions)
		if (displayRect.width() < viewWidth) {
			// x-axis
			deltaX = viewWidth / 2f - displayRect.right + displayRect.width() / 2f;
		}

		if (displayRect.height() < viewHeight) {
			// y-axis
			deltaY = viewHeight / 2f - displayRect.bottom + displayRect.height() / 2f;
		}

		imageMatrix.postTranslate(deltaX, deltaY);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Do nothing
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// An event the gesture detector reports handled, such as a double tap, skips scaling and
		// panning.
		if (gestureDetector.onTouchEvent(event)) {
			// Intercept a double tap gesture
			return true;
		}

		scaleDetector.onTouchEvent(event);
		float xsum = 0;
		float ysum = 0;
		final int pointerCount = event.getPointerCount();

		for (int i = 0; i < pointerCount; i++) {
			xsum += event.getX(i);
			ysum += event.getY(i);
		}

		// Average of all pointers, e.g. fingers at x 100 and 300 give 200; an event always has at
		// least one pointer.
		final float focusX = xsum / pointerCount;
		final float focusY = ysum / pointerCount;

		// When the finger count changes, the average jumps, so the reference point is reset and
		// the slop must be crossed again.
		if (this.pointerCount != pointerCount) {
			dragging = false;
			lastFocusX = focusX;
			lastFocusY = focusY;
		}

		this.pointerCount = pointerCount;

		RectF rect = getMatrixRectF();
		// getAction is not masked, so pointer down and up events match no case; the count check
		// above handles them.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Intercept touch events for the gesture detector
				if (rect.width() > getWidth() + 0.01 || rect.height() > getHeight() + 0.01) {
					if (getParent() instanceof ViewPager) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}

				break;
			case MotionEvent.ACTION_MOVE:
				// Intercept touch events for the gesture detector
				if (rect.width() > getWidth() + 0.01 || rect.height() > getHeight() + 0.01) {
					if (getParent() instanceof ViewPager) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}

				float dx = focusX - lastFocusX;
				float dy = focusY - lastFocusY;

				if (!dragging) {
					// lastFocus is only updated while dragging, so the slop applies to the total
					// movement since touch down.
					dragging = exceedsTouchSlop(dx, dy);
				}

				if (dragging && getDrawable() != null) {
					// These flags tell clampToEdges which axes to correct; an axis smaller than
					// the view stays as centerImage left it.
					verticalScroll = true;
					horizontalScroll = true;

					if (rect.width() < getWidth()) {
						// Don't scroll in horizontal direction if the image is smaller than the screen
						dx = 0;
						horizontalScroll = false;
					}

					if (rect.height() < getHeight()) {
						dy = 0;
						verticalScroll = false;
					}

					imageMatrix.postTranslate(dx, dy);
					clampToEdges();
					setImageMatrix(imageMatrix);
				}

				if (dragging) {
					lastFocusX = focusX;
					lastFocusY = focusY;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Zero differs from any real count, so the next gesture starts with a fresh
				// reference point.
				this.pointerCount = 0;
				break;
		}

		return true;
	}

	/**
	 * If both opposite edges show gaps, the bottom or right correction wins.
	 */
	private void clampToEdges() {
		RectF rect = getMatrixRectF();
		final int width = getWidth();
		final int height = getHeight();
		float deltaX = 0;
		float deltaY = 0;

		if (rect.top > 0 && verticalScroll) {
			// Top edge
			deltaY = -rect.top;
		}

		if (rect.bottom < height && verticalScroll) {
			// Bottom edge
			deltaY = height - rect.bottom;
		}

		if (rect.left > 0 && horizontalScroll) {
			// Left edge
			deltaX = -rect.left;
		}

		if (rect.right < width && horizontalScroll) {
			// Right edge
			deltaX = width - rect.right;
		}

		imageMatrix.postTranslate(deltaX, deltaY);
	}

	private boolean exceedsTouchSlop(float dx, float dy) {
		return Math.sqrt((dx * dx) + (dy * dy)) > touchSlop;
	}

	/**
	 * Steps the scale by 1.07 or 0.93 per frame until it passes the target, then applies the exact
	 * remaining ratio. From 1.0 to 2.0 it takes 11 steps to reach about 2.105, then applies 0.95.
	 */
	private class ScaleAnimator implements Runnable {
		private final float zoomInFactor = 1.07f;
		private final float zoomOutFactor = 0.93f;
		private float stepFactor;
		private float targetScale;
		private final float focusX;
		private final float focusY;
		public ScaleAnimator(final float targetScale, final float focusX, final float focusY) {
			this.targetScale = targetScale;
			this.focusX = focusX;
			this.focusY = focusY;
			// Should we zoom in or zoom out?
			if (getScale() < targetScale) {
				stepFactor = zoomInFactor;
			}
			if (getScale() > targetScale) {
				stepFactor = zoomOutFactor;
			}
		}
		@Override
		public void run() {
			imageMatrix.postScale(stepFactor, stepFactor, focusX, focusY);
			centerImage();
			setImageMatrix(imageMatrix);

			final float currentScale = getScale();
			if ((stepFactor > 1.0 && currentScale < targetScale) || (stepFactor < 1.0 && currentScale > targetScale)) {
				// We are not quite yet there.  Post another delayed task and then.
				postDelayed(this, 16);
			} else {
				// We have arrived.
				final float remainingScale = targetScale / currentScale;
				imageMatrix.postScale(remainingScale, remainingScale, focusX, focusY);
				centerImage();
				setImageMatrix(imageMatrix);
				// Allows the next double tap.
				animating = false;
			}
		}
	}
}
