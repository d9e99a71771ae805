package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.scan.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 *
 */

public final class ViewfinderView extends View {

	/**
	 * Alpha steps for the laser line; one step is used per frame, so the pulse repeats every 8
	 * frames.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	
	private final Paint paint;
	private Bitmap resultBitmap;
	private final int maskColor;
	private final int resultColor;
	private final int frameColor;
	private final int laserColor;
	private final int resultPointColor;
	private int scannerAlpha;
	private Collection<ResultPoint> possibleResultPoints;
	private Collection<ResultPoint> lastPossibleResultPoints;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialize these once for performance rather than calling them every
		// time in onDraw().
		paint = new Paint();
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
		frameColor = resources.getColor(R.color.viewfinder_frame);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		resultPointColor = resources.getColor(R.color.possible_result_points);
		scannerAlpha = 0;
		possibleResultPoints = new HashSet<ResultPoint>(5);
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Nothing is drawn until the camera manager has a framing rect.
		Rect frame = CameraManager.get().getFramingRect();
		if ( frame != null ) {

			int width = canvas.getWidth();
			int height = canvas.getHeight();

			// Draw the exterior (i.e. outside the framing rect) darkened
			paint.setColor(resultBitmap != null ? resultColor : maskColor);
			canvas.drawRect(0, 0, width, frame.top, paint);
			// The +1 on the bottom and right edges makes the mask meet the frame border without a
			// one-pixel gap.
			canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
			canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
					paint);
			canvas.drawRect(0, frame.bottom + 1, width, height, paint);

			if (resultBitmap != null) {
				// Draw the opaque result bitmap over the scanning rectangle
				paint.setAlpha(255);
				canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
			} else {

				// Draw the frame border and a "laser scanner" line through the
				// middle to show decoding is active
				paint.setColor(frameColor);
				canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
				canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
				canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
				canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

				paint.setColor(laserColor);
				paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
				// Wraps the index back to 0 after 7, so the laser pulses 0→255→64 and repeats.
				scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
				// Example: with top=100 and height=200, middle is 200, and the laser covers rows
				// 199 to 201.
				int middle = frame.height() / 2 + frame.top;
				canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

				Collection<ResultPoint> currentPossible = possibleResultPoints;
				Collection<ResultPoint> currentLast = lastPossibleResultPoints;
				// Points found since the last frame are drawn large (radius 6). The set from the
				// frame before is drawn faded and small (radius 3), then dropped on the next
				// frame.
				if (currentPossible.isEmpty()) {
					lastPossibleResultPoints = null;
				} else {
					// A new set is swapped in so that addPossibleResultPoint writes to a different
					// collection than the one being drawn.
					possibleResultPoints = new HashSet<ResultPoint>(5);
					lastPossibleResultPoints = currentPossible;
					paint.setAlpha(255);
					paint.setColor(resultPointColor);
					for (ResultPoint point : currentPossible) {
						canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
					}
				}
				if (currentLast != null) {
					paint.setAlpha(127);
					paint.setColor(resultPointColor);
					for (ResultPoint point : currentLast) {
						canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
					}
				}
				// Request another update at the animation interval, but only
				// repaint the laser line,
				// not the entire viewfinder mask.
				postInvalidateDelayed(100L, frame.left, frame.top, frame.right, frame.bottom);
			}
		}
	}

	public void clearOverlayBitmap() {
		resultBitmap = null;
		invalidate();
	}

	/**
	 * Draw a bitmap instead of the live scanning display.
	 * 
	 * @param result
	 *            An image of the result.
	 */

	public void setOverlayBitmap(Bitmap result) {
		resultBitmap = result;
		invalidate();
	}

	/**
	 * The point coordinates are taken as relative to the frame, because onDraw offsets them by
	 * frame.left and frame.top.
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}
}
