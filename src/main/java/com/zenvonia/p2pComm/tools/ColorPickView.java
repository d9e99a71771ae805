/*
 * A round color picker that draws a color-wheel bitmap with a small circle as the pointer on top.
 * Dragging moves the pointer, and the color of the bitmap pixel under it is sent to a listener.
 * readAttributes, called from the two attribute constructors, reads the radii and pointer color,
 * scales the bitmap to a square of side 2 × outerRadius and puts the pointer at its center.
 * onMeasure gives the view that same size, so touch coordinates map directly to bitmap pixels. The
 * static helpers compute distances and pull a point outside the wheel back onto a circle around
 * the center.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvonia.BVCAM.R;

public class ColorPickView extends View {

    /** Paint to draw the color wheel. */
    private Paint wheelPaint;

    /** Paint to draw the pointer (small circle). */
    private Paint pointerPaint;

    /** Bitmap object that contains the color wheel. */
    private Bitmap colorWheel;

    /** Center point of the master circle. */
    private Point centerPoint;

    /** Point that determines the position of the pointer. */
    private Point pointerPoint;

    /** Radius of the master circle. */
    private int outerRadius;

    /** Radius of the pointer. */
    private int pointerRadius;

    /** Distance between pointer center point and master circle center point. */
    private int distanceToCenter;

    /** Color of the pointer. */
    private int pointerColor;

    /** Context. */
    private Context context;

    /**
     * Listener for color change.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Called with the chosen color on every ACTION_MOVE. It is set only through
     * setOnColorChangedListener.
     */
    private OnColorChangedListener colorListener;

    public ColorPickView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        this.context = context;
        readAttributes(attrs);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        super (context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    public ColorPickView(Context context) {
        super (context);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        colorListener = listener;
    }

    /**
     * Defaults are 100 px for the outer radius and 10 px for the pointer radius. The pointer color
     * defaults to -1, which as an ARGB int is 0xFFFFFFFF, opaque white.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.color_picker);
        try {
            // attribute indices: 0 outer radius, 1 pointer radius, 2 pointer color
            outerRadius = array.getDimensionPixelOffset(R.styleable.color_picker_cpOuterRadius, 100);
            pointerRadius = array.getDimensionPixelOffset(R.styleable.color_picker_cpPointerRadius, 10);
            pointerColor = array.getColor(R.styleable.color_picker_cpPointerColor, -1);
        } finally {
            array.recycle();
        }
        colorWheel = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor);
        // Scales the bitmap to the wheel's diameter so its pixel (x, y) is view coordinate (x, y).
        // For example, outerRadius 100 gives a 200×200 bitmap with its center at (100, 100).
        colorWheel = Bitmap.createScaledBitmap(colorWheel, outerRadius * 2, outerRadius * 2, false);
        centerPoint = new Point(outerRadius, outerRadius);
        // Copies the center, so later pointerPoint.set calls leave centerPoint unchanged.
        pointerPoint = new Point(centerPoint);
        wheelPaint = new Paint ();
        wheelPaint.setAntiAlias(true);
        pointerPaint = new Paint ();
        pointerPaint.setColor(pointerColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(colorWheel, 0, 0, wheelPaint);
        // Drawn after the wheel, so the pointer appears on top of it.
        canvas.drawCircle(pointerPoint.x, pointerPoint.y, pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                distanceToCenter = distance(event.getX(), event.getY(), centerPoint.x, centerPoint.y);
                // The pointer may move only within outerRadius - pointerRadius of the center, so
                // the whole pointer circle stays on the wheel. With radii 100 and 10 that limit is
                // 90. A press outside it returns early without a redraw, but still returns true,
                // so the gesture's later events keep arriving.
                if(distanceToCenter > outerRadius - pointerRadius)
                    return true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                distanceToCenter = distance(event.getX(), event.getY(), centerPoint.x, centerPoint.y);
                // Inside the limit the pointer follows the finger. Outside it, the pointer is
                // placed on the limit circle along the same direction. For example, with center
                // (100, 100) and limit 90, a touch at (250, 100) puts the pointer at (190, 100).
                if(distanceToCenter <= outerRadius - pointerRadius)
                    pointerPoint.set((int) event.getX(), (int) event.getY());
                else
                    pointerPoint = pointOnCircle(
                            centerPoint,
                            new Point((int) event.getX(), (int) event.getY()),
                            outerRadius - pointerRadius
                    );

                // Reads the color from the scaled bitmap at the pointer's center, which the
                // clamping above keeps within the wheel.
                colorListener.onColorChanged(colorWheel.getPixel(pointerPoint.x, pointerPoint.y));
                break;
            }
            default: break;
        }

        // Every handled event redraws the view, including ACTION_UP and others that don't move the
        // pointer.
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both measure specs and always requests the bitmap's size.
        setMeasuredDimension(outerRadius * 2, outerRadius * 2);
    }

    public static int distance(float x1, float y1, float x2, float y2) {
        // Euclidean distance truncated to an int. For example, (3, 4) and (0, 0) give 5, and a
        // true distance of 90.9 becomes 90.
        return (int)Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Returns the point at the given radius from center in the direction of external, with each
     * coordinate truncated to an int.
     */
    public static Point pointOnCircle(Point center, Point external, int radius) {
        float angle = angleBetween(center, external);
        return new Point(
                center.x + (int)(radius * Math.cos(angle)),
                center.y + (int)(radius * Math.sin(angle))
        );


    }

    public static float angleBetween(Point p1, Point p2) {
        float a =  p2.x - p1.x;
        float b =  p2.y - p1.y;
        // acos of the x offset divided by the length gives an angle from 0 to π. The sign is
        // flipped when p2 lies above p1 (smaller y, since screen y grows downward), giving a range
        // of -π to π. For example, p1 (100, 100) and p2 (100, 0) give a = 0, acos = π/2, and the
        // result is -π/2.
        return (float)Math.acos(a / (float)Math.sqrt(a * a + b * b)) * (p2.y < p1.y ? -1 : 1);
    }
}
