/*
 * Draws a circular progress indicator: a disk in ringColor with a smaller inner disk on top, so
 * only a ring shows, then an arc over that ring that sweeps clockwise from 12 o'clock in
 * proportion to progress over totalProgress, with an optional percentage label. Sizes and colours
 * come from the TasksProgressView styleable when the view is inflated, and the paints built from
 * them do not change after construction. setProgress redraws at once through postInvalidate, while
 * setTotalProgress and setShowText take effect on the next redraw.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.tools.CustomGallery.DpConverter;

public class TaskProgress extends View {
    public static int defaultStrokeWidth = 30;
    private Paint outerPaint;
    private Paint ringPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private Paint innerPaint;
    private float innerRadius;
    private float arcRadius;
    private float strokeWidth;
    private int innerColor;
    private int ringColor;
    private int progressColor;
    private int centerX;
    private int centerY;
    private float textWidth;
    private float textHeight;
    private int progress;
    private int totalProgress = 100;
    private boolean showText;

    public TaskProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initPaints, which copies the colours and stroke width
        // into the paints.
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksProgressView, 0, 0);
        // getDimension returns pixels, so the fallbacks 80 and 10 are raw pixel values, not dp.
        innerRadius = typedArray.getDimension(R.styleable.TasksProgressView_tpInnerRadius, 80);
        strokeWidth = typedArray.getDimension(R.styleable.TasksProgressView_tpStrokeWidth, 10);
        innerColor = typedArray.getColor(R.styleable.TasksProgressView_tpInnerColor, Color.WHITE);
        ringColor = typedArray.getColor(R.styleable.TasksProgressView_tpRingColor, 0xffeeeeee);
        progressColor = typedArray.getColor(R.styleable.TasksProgressView_tpProgressColor, Color.WHITE);
        // Centres the arc stroke on the ring. With the defaults, 80 + 10 / 2 = 85, so a 10 px
        // stroke covers radii 80 to 90, exactly the band between the inner disk and the outer disk
        // of radius innerRadius + strokeWidth.
        arcRadius = innerRadius + strokeWidth / 2;
    }

    private void initPaints() {
        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);
        outerPaint.setColor(ringColor);
        outerPaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(30);

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(innerColor);
        innerPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setARGB(255, 140, 108, 87);
        // A 14 dp text size is converted to pixels for the current display.
        textPaint.setTextSize(DpConverter.dip2px(getContext(), 14));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    protected void onDraw(Canvas canvas) {
        // The centre is recomputed on every draw, so the indicator stays centred after a size
        // change.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        RectF oval = new RectF();
        float outerRadius = arcRadius + strokeWidth + 40;
        oval.left = centerX - outerRadius;
        oval.top = centerY - outerRadius;
        oval.right = outerRadius * 2 + (centerX - outerRadius);
        oval.bottom = (centerY - outerRadius) + outerRadius * 2;
        // The inner disk is painted over the outer one and leaves only a band strokeWidth wide in
        // ringColor.
        canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth, outerPaint);
        canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);
        // At zero or negative progress only the two disks are drawn, with no arc and no label.
        if (progress > 0) {
            oval.left = centerX - arcRadius;
            oval.top = centerY - arcRadius;
            oval.right = arcRadius * 2 + (centerX - arcRadius);
            oval.bottom = (centerY - arcRadius) + arcRadius * 2;
            // Angle -90 is 12 o'clock, and the sweep is 360 × progress / totalProgress, so 25 of
            // 100 sweeps 90 degrees to 3 o'clock. The float cast keeps the ratio from truncating
            // to 0.
            canvas.drawArc(oval, -90, 360 * ((float) progress / totalProgress), false, progressPaint);
            if (showText) {
                String text = progress + "%";
                textWidth = textPaint.measureText(text, 0, text.length());
                // Centred horizontally by half the measured width, with the baseline three
                // quarters of innerRadius below the centre: 60 px for the default 80.
                canvas.drawText(text, centerX - textWidth / 2,
                        centerY + innerRadius - innerRadius / 4, textPaint);
            }
        }
    }

    public void setProgress(int value) {
        this.progress = value;
        // postInvalidate may be called from a non-UI thread, so progress can be updated from
        // background work.
        postInvalidate();
    }

    public void setTotalProgress(int value) {
        this.totalProgress = value;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }
}
