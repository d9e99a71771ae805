/*
 * Keeps a zoom factor and a translation, and rebuilds the image matrix from them whenever they
 * change or the view or drawable changes. The base scale fits the whole picture into the view and
 * zoom multiplies it. The translation is clamped so a picture smaller than the view is centred and
 * a larger one leaves no gap. CustomGallery drives it through toggleZoom and panBy.
 */
package com.zenvonia.p2pComm.tools.CustomGallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A gallery page: the picture fits the view and can be zoomed (up to 3 times) and moved while
 * zoomed. imageWidth and imageHeight stand for the picture's size when its drawable has none.
 */
public class CustomImageView extends ImageView
{
	private static final float MAX_ZOOM = 3f;

	private int imageWidth;
	private int imageHeight;
	/**
	 * 1 means fitted; zoomTo keeps it between 1 and MAX_ZOOM.
	 */
	private float zoom = 1f;
	/**
	 * View-pixel offset of the picture's top-left corner; updateMatrix replaces it with the
	 * clamped value.
	 */
	private float transX = 0f;
	private float transY = 0f;
	private Matrix matrix = new Matrix();

	public CustomImageView(Context context, int imageWidth, int imageHeight)
	{
		super(context);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		// The MATRIX scale type makes the view draw through setImageMatrix; other scale types
		// would ignore the matrix.
		setScaleType(ScaleType.MATRIX);
	}

	public boolean isZoomed()
	{
		return zoom > 1f;
	}

	/**
	 * Zooms in twice around (x, y), or back to fit when already zoomed.
	 */
	public void toggleZoom(float x, float y)
	{
		zoomTo(isZoomed() ? 1f : 2f, x, y);
	}

	/**
	 * Sets the zoom, keeping the picture point under (x, y) in place.
	 */
	public void zoomTo(float newZoom, float x, float y)
	{
		// Clamped to 1..3, so the picture never shrinks below the fit.
		newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
		float ratio = newZoom / zoom;
		// Scales the distance from the touch point to the corner by the ratio, so the touched
		// point stays put; e.g. going from zoom 1 to 2 at x 100 with transX 0 gives transX -100.
		transX = x - (x - transX) * ratio;
		transY = y - (y - transY) * ratio;
		zoom = newZoom;
		updateMatrix();
	}

	public void panBy(float dx, float dy)
	{
		// Not bounded here; updateMatrix clamps the result.
		transX += dx;
		transY += dy;
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Before layout the size is 0 and updateMatrix returns early, so the first real size is
		// what fits the picture.
		updateMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	private void updateMatrix()
	{
		int w = getWidth();
		int h = getHeight();
		Drawable d = getDrawable();
		if (d == null || w == 0 || h == 0)
			return;
		// A drawable without a size, such as a colour, reports -1, so the size given to the
		// constructor is used instead.
		int iw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : imageWidth;
		int ih = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : imageHeight;
		if (iw <= 0 || ih <= 0)
			return;
		// e.g. a 1920x1080 picture in a 1080x1920 view gives min(0.5625, 1.78) = 0.5625, so it is
		// 1080 by 607.5 before zoom.
		float scale = Math.min((float) w / iw, (float) h / ih) * zoom;
		transX = clamp(transX, w, iw * scale);
		transY = clamp(transY, h, ih * scale);
		matrix.setScale(scale, scale);
		matrix.postTranslate(transX, transY);
		setImageMatrix(matrix);
	}

	// A picture smaller than the view is centred; a larger one keeps the view covered.
	private static float clamp(float trans, int viewSize, float size)
	{
		// e.g. a height of 607.5 in a 1920-pixel view gives an offset of 656.25.
		if (size <= viewSize)
			return (viewSize - size) / 2f;
		// Keeps trans between viewSize - size and 0, so neither edge of the view is left
		// uncovered.
		return Math.max(viewSize - size, Math.min(0f, trans));
	}
}
