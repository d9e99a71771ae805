/*
 * Draws one hour of the timeline: coloured columns for each time step, two horizontal grid lines,
 * and tick marks with time labels whose detail grows with the view width. onDraw paints the colour
 * bar first so the grid and ticks land on top of it. Colours and the hour's start time come from
 * the EsnTimeLineAdapter set by bindAdapter, so bindAdapter must run before the first draw.
 * Vertical positions use the viewHeight field, with the bottom 2 × labelTextSize kept as a label
 * band under the lower grid line.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * TimeLine item view, displays a 1 hour time period of video recorded
 * in a ESN cam.
 * Binds an adapter to query drawing parameters ( like shown slot time, colors, widths, etc.)
 *
 */
public class EsnTimeLineItemView extends View {

    //values in pixels
    private static final int  baseUnit = TimeFormatter.dpToPx(12);
    private static final int  headerHeight = TimeFormatter.dpToPx(39);
    private static final int  tickSpacing = TimeFormatter.dpToPx(6);
    private Paint axisPaint;


    //follow are default values
    private int axisColor = 0xFF7A7571;
    private int axisStrokeWidth = TimeFormatter.dpToPx(1); // 1 point
    private int tickLength = TimeFormatter.dpToPx(10); // 10 points  (in default density resolution)
    private int tickLengthMajor = baseUnit;

    private Paint hourPaint;
    private int hourStrokeWidth = TimeFormatter.dpToPx(2.4f);
    private int labelHeight = TimeFormatter.dpToPx(28);

    private Paint gridPaint;
    private int gridStrokeWidth = TimeFormatter.dpToPx(1);
    private int gridColor = axisColor;

    private TextPaint labelPaint;
    private int labelColor = 0xFF444242;
    private int labelTextSize = TimeFormatter.dpToPx(12);


    private Paint    slotPaint ;
    private int      slotColor = 0xFF6E9FFF;
    private int      slotStrokeWidth = TimeFormatter.dpToPx(2);

    private Paint    barPaint;
    /**
     * Alpha 0x33 makes this colour about 20% opaque.
     */
    private int      barColor = 0x336E9FFF;
    private RectF    barRect = new RectF();

    private Paint    indicatorPaint;
    private int      indicatorColor = 0xFFFABB64;
    private Paint    shadowPaint;
    private int      shadowColor = 0x33FABB64;
    private float    indicatorWidth =TimeFormatter.dpToPx(8);

    /**
     * Every vertical position in the draw methods uses this value, not getHeight().
     */
    private int viewHeight = TimeFormatter.dpToPx(178);

    EsnTimeLineAdapter adapter ;
    int position ;

    public EsnTimeLineItemView(Context context) {
        this(context, null);
    }


    public EsnTimeLineItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private List<Object> vedioTimeSlot = new ArrayList<Object>();


    public List<Object> getVedioTimeSlot() {
        return vedioTimeSlot;
    }

    /**
     * Copies into the view's own list, so the caller's list can change without affecting this view
     * until the next call.
     */
    public void setVedioTimeSlot(List<Object> list) {

        this.vedioTimeSlot.clear();
        this.vedioTimeSlot.addAll( list);

        postInvalidate();
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
        postInvalidate();
    }

    public EsnTimeLineItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints() {
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(axisColor);
        axisPaint.setStrokeWidth(axisStrokeWidth);

        hourPaint = new Paint();
        hourPaint.setAntiAlias(true);
        hourPaint.setColor(axisColor);
        hourPaint.setStrokeWidth(hourStrokeWidth);

        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize( labelTextSize);

        slotPaint  = new Paint();
        slotPaint.setAntiAlias( true);
        slotPaint.setStrokeWidth( slotStrokeWidth);
        slotPaint.setColor( slotColor);

        barPaint = new Paint();
        barPaint.setAntiAlias( true);
        barPaint.setColor(barColor);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(gridStrokeWidth);

        indicatorPaint = new Paint();
        indicatorPaint.setColor( indicatorColor);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStrokeCap( Paint.Cap.ROUND);
        indicatorPaint.setStyle( Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(indicatorWidth);
        shadowPaint = new Paint();
        shadowPaint.setColor( shadowColor);
        shadowPaint.setAntiAlias(true);

        adapter = null;
        position = 0;
    }


    public void bindAdapter(int position, EsnTimeLineAdapter adapter) {
        this.position = position;
        this.adapter = adapter;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);



        drawColorBar(canvas);
        drawGridLines(canvas);
        drawOverlay( canvas);
        drawHourTicks(canvas);

    }

    private void drawGridLines(Canvas canvas) {
        //horizontal grids

        int xRight = getWidth();

        // Offset by half the stroke width so the top line sits fully inside the view; the second
        // line marks the top of the label band.
        canvas.drawLine( 0, gridStrokeWidth/2, xRight, gridStrokeWidth/2, gridPaint);
        canvas.drawLine( 0,  viewHeight -labelTextSize*2-gridStrokeWidth/2, xRight, viewHeight-labelTextSize*2-gridStrokeWidth/2, gridPaint);
    }

    void drawSecondTicks( Canvas canvas, long slotTime, float xLeft, float width)
    {
        // The tick at i == 6 marks the 30-second point and is twice as long as the others.
        float step = width/(float)12;
        for( int i=0; i< 12; i++ )
        {
            int tickLen;
            Paint linePaint;

            if( i == 12 /2 ){
                tickLen = tickLength/2;
                linePaint = axisPaint;
            }else{
                tickLen = tickLength/4;
                linePaint = axisPaint;
            }

            // Each tick is drawn twice: hanging from the top edge and rising from the lower grid
            // line.
            canvas.drawLine(xLeft, 0, xLeft, tickLen, linePaint);
            canvas.drawLine(xLeft, viewHeight-labelTextSize*2-gridStrokeWidth, xLeft, viewHeight - tickLen -labelTextSize*2-gridStrokeWidth, linePaint);

            // Only the 30-second label shows once a minute is wider than 240 px, and every label
            // once it is wider than 700 px.
            if( (i == 12/2 && width> 240 ) || width >700 ) {

                // Ticks are spaced 5000 ms apart and drawn at width/12, so the 12 ticks cover the
                // whole minute.
                long sTime = 5000 * i + slotTime;
                String label = TimeFormatter.formatSecondLabel( sTime );
                float labelWidth = labelPaint.measureText(label);

                // Labels are left-aligned at the tick, with the baseline one text size above the
                // bottom.
                canvas.drawText(label, xLeft , viewHeight - labelTextSize , labelPaint);
            }

            xLeft += step;
        }
    }

    void drawMinuteTicks( Canvas canvas, long slotTime, float xLeft, float width)
    {
        // Ten one-minute ticks across a ten-minute span; i == 5 is the 5-minute mark and gets a
        // full-length tick.
        float step = width/(float)10;
        for( int i=0; i< 10; i++ )
        {
            int tickLen;
            Paint linePaint;

            if( i == 5 ){
                tickLen = tickLength;
                linePaint = axisPaint;
            }else{
                tickLen = tickLength/2;
                linePaint = axisPaint;
            }

            canvas.drawLine(xLeft, 0, xLeft, tickLen, linePaint);
            canvas.drawLine(xLeft, viewHeight-labelTextSize*2-gridStrokeWidth, xLeft, viewHeight - tickLen -labelTextSize*2-gridStrokeWidth, linePaint);

            if( (i == 5 && width> 240 ) || width >700 ) {
                long sTime = 60000 * i + slotTime;
                String label = TimeFormatter.formatMinuteLabel( sTime );
                float labelWidth = labelPaint.measureText(label);

                canvas.drawText(label, xLeft , viewHeight - labelTextSize , labelPaint);
            }

            // A minute gets second ticks only when it is wider than 100 px, which means the
            // ten-minute span passed in exceeds 1000 px.
            if( step > 100 )
                 drawSecondTicks( canvas, slotTime+60000*i, xLeft, step);

            xLeft += step;
        }
    }


    void drawTenMinuteTicks( Canvas canvas)
    {
        float width = getWidth();

        // Six ten-minute steps per hour. With the default 4000 px item, a step is about 667 px, so
        // every step is labelled and split into minutes; each minute is then only 66.7 px wide, so
        // no second ticks appear.
        float step = width/(float)6;
        float xLeft = 0;
        long slotTime =  adapter.getSlotTime( position);
                                          // Reduces the slot time to milliseconds since midnight
                                          // UTC before the labels are built.
                                          slotTime = slotTime % (60*60*24*1000);

        for( int i=0; i< 6; i++ )
        {
            int tickLen;
            Paint linePaint;

            // The hour mark (i == 0) uses the thicker hourPaint at twice the tick length; the
            // half-hour mark (i == 3) is 1.5 times as long.
            if( i == 0 || i== 3 )
            {
                if( i == 0 ) {
                    tickLen = tickLength * 2;
                    linePaint = hourPaint;
                }else {
                    tickLen = tickLength + tickLength/2;
                    linePaint = axisPaint;
                }

                canvas.drawLine(xLeft, 0, xLeft, tickLen, linePaint);
                canvas.drawLine(xLeft, viewHeight-labelTextSize*2-gridStrokeWidth, xLeft, viewHeight - tickLen - labelTextSize*2-gridStrokeWidth, linePaint);
            }else {
                tickLen = tickLength;
                linePaint = axisPaint;

                canvas.drawLine(xLeft, 0, xLeft, tickLen, linePaint);
                canvas.drawLine(xLeft, viewHeight-labelTextSize*2-gridStrokeWidth, xLeft, viewHeight - tickLen -labelTextSize*2-gridStrokeWidth, linePaint);
            }

            // The hour label always shows, the half-hour label needs a view wider than 160 px, and
            // all six show once a step exceeds 100 px.
            if( i == 0 || ( i == 3 && width> 160 ) || step >100 ) {

                long sTime = 600000*i + slotTime;
                String label = TimeFormatter.formatMinuteLabel( sTime );
                float labelWidth = labelPaint.measureText(label);

                canvas.drawText(label, xLeft , viewHeight - labelTextSize , labelPaint);
            }

            if( step > 100 )
                 drawMinuteTicks( canvas, slotTime + 600000*i, xLeft, step);

            xLeft += step;
        }
    }


    void drawColorBar(Canvas canvas)
    {
        float width = getWidth();
        float height = getHeight();

        long curSlot =  adapter.getSlotTime( position);
        int indexOld = -1;

        float secondWidth;
        int stepTime;

        // Above 3600 px each column covers one second; otherwise each column is 1 px wide and
        // covers 3600000/width ms. Example: width 1800 gives 2000 ms per column across 1800
        // columns, and width 4000 gives 3600 columns about 1.11 px wide.
        if( width > 3600 ){
            secondWidth = width/3600;
            stepTime = 1000;
        }else{
            stepTime = (int)(3600000/width);
            secondWidth = 1;
        }

        // indexOld starts at -1, so a first index of -1 keeps this white; -1 read as an ARGB int
        // is opaque white as well.
        barPaint.setColor( Color.WHITE);


        for( float left = 0; left < width; left+=  secondWidth ){

             // The listener gets the column's span in whole seconds, never less than 1.
             int index = adapter.indexOf( curSlot,stepTime/1000 < 1 ? 1 : stepTime/1000 );

             // setColor is only called when the colour changes between neighbouring columns.
             if( index != indexOld ) {
                 barPaint.setColor(index);
                 indexOld = index;
             }

             // Columns stop at the lower grid line and leave the label band uncoloured.
             barRect.set( left, 0, left+secondWidth,  viewHeight- labelTextSize*2 -gridStrokeWidth/2);
             canvas.drawRect( barRect, barPaint);

             curSlot +=  stepTime;
        }

    }

    private void drawHourTicks(Canvas canvas) {

        // All tick levels start from the ten-minute level, which goes down into minutes and
        // seconds as the width allows.
        drawTenMinuteTicks( canvas);
    }

    private void drawOverlay(Canvas canvas) {
    }

}
