/*
 * Lets the user pan and pinch-zoom an image view by moving its frame rather than its image.
 * onTouchEvent routes each event: two-finger moves feed setScale, and one-finger moves drag the
 * frame only along an axis where it already covers the screen. Taps go to tapListener. setScale
 * keeps the two edge flags that decide whether dragging and taps are allowed. When a pinch shrinks
 * the frame below screen size, the next pointer-up starts FrameAnimTask, which grows the frame
 * back step by step. Screen size, bitmap and activity must be set first, since the limits and
 * animation depend on them.
 */
package com.zenvonia.p2pComm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CamZoomView extends ImageView{

    /**
     * DRAG from the first finger down, ZOOM once exactly two fingers are down, and back to NONE
     * when any finger lifts.
     */
    private ZoomState touchMode = ZoomState.NONE;

    /**
     * Raw screen position seen at the previous event, and the finger's offset inside the view at
     * touch-down; onTouchMove subtracts the offset from the raw position to get the frame's new
     * top-left.
     */
    private int lastRawX, lastRawY, dragOffsetX, dragOffsetY;

    /**
     * Position of the last touch-down in view coordinates, used for the double-tap distance check
     * and passed to onTap as the first point.
     */
    private int lastTapX = 0, lastTapY = 0;
    private float zoomScale;

    private float currentZoomDistance, lastZoomDistance;
    /**
     * Start of the 400 ms double-tap window; 0 makes the difference too large, so no double tap
     * can match.
     */
    long lastTapTime = 0, prevTapTime = 0;

    /**
     * Set at touch-down only when neither edge flag is set; it lets ACTION_UP report a single tap
     * and keeps the double-tap reset from running.
     */
    private boolean tapPending = false;

    /**
     * True when the frame covers the whole screen along that axis (for example top at or above 0
     * and bottom at or below screenHeight); only then can the frame be dragged along it.
     */
    private boolean reachedVerticalEdge = false, reachedHorizontalEdge = false;
    /**
     * Set when a zoom-out leaves neither edge flag set; the next ACTION_POINTER_UP consumes it by
     * starting the restore animation.
     */
    private boolean needsRestore = false;

    /**
     * Frame edges last computed by setScale.
     */
    private int frameTop, frameBottom, frameLeft, frameRight;

    private int screenHeight, screenWidth;//屏幕宽度高度

    /**
     * Bounds from the last onLayout, -1 before the first one; layoutLeft holds the top edge and
     * layoutTop the left edge, and FrameAnimTask clamps with them in that crossed order.
     */
    private int layoutLeft = -1, layoutRight = -1, layoutBottom = -1, layoutTop = -1;

    private int zoomOutWidth;//缩小的宽度
    private int zoomOutHeight;//缩小的高度

    private int maxFrameWidth;//最大放大宽度
    private int maxFrameHeight;//最大放大高度

    private FrameAnimTask animTask;

    private int imageWidth, imageHeight;//图片的高度和宽度

    public interface OnTapListener {

        boolean onTap(int Tapx1, int Tapy1, int Tapx2, int Tapy2);
    }

    public OnTapListener tapListener = null;

    private Activity activity;

    public CamZoomView(Context context) {
        super(context);
    }

    public void setmActivity(Activity activity) {
        this.activity = activity;
    }

    public void setScreen_W(int screen_W) {
        this.screenWidth = screen_W;
    }

    public void setScreen_H(int screen_H) {
        this.screenHeight = screen_H;
    }

    private enum ZoomState {
        NONE, DRAG, ZOOM
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // A null bitmap leaves the previous zoom limits in place.
        if (bm != null){
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();

            // Zoom-in stops once the frame is wider than five times the bitmap, e.g. 3200 px for a
            // 640 px bitmap. Zoom-out stops once both sides are under half the bitmap size.
            maxFrameWidth = imageWidth * 5;
            maxFrameHeight = imageHeight * 5;

            zoomOutWidth = imageWidth / 2;
            zoomOutHeight = imageHeight / 2;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutLeft = top;
        layoutTop = left;
        layoutBottom = bottom;
        layoutRight = right;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){

        switch(motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                onTouchDown(motionEvent);
                break;

            }
            case MotionEvent.ACTION_UP:{

                // A tap is reported only when no edge flag is set, no pinch is running, one
                // pointer is down and no restore animation runs. With an edge flag set, the
                // release time is stored instead, so the next press measures the 400 ms window
                // from this release.
                if(tapPending && (!reachedHorizontalEdge && !reachedVerticalEdge) && (touchMode != ZoomState.ZOOM) && (motionEvent.getPointerCount() == 1) && !animating){
                    if(tapListener!=null){
                        tapListener.onTap( lastTapX, lastTapY, (int) motionEvent.getX(), (int) motionEvent.getY());
                    }
                }else if(!tapPending && motionEvent.getPointerCount() == 1)
                    lastTapTime = System.currentTimeMillis();

                touchMode = ZoomState.NONE;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:{

                // Lifting one of two fingers ends the pinch, and a pending restore starts here, so
                // the grow-back runs only after the gesture.
                touchMode = ZoomState.NONE;

                if(needsRestore){
                    restoreBounds();
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                onPointerDown(motionEvent);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                onTouchMove(motionEvent);
                break;
        }
        return true;
    }

    void onTouchDown(MotionEvent event) {

        touchMode = ZoomState.DRAG;

        lastRawX = (int) event.getRawX();
        lastRawY = (int) event.getRawY();

        dragOffsetX = (int) event.getX();
        // X is the view-relative touch and Y is the raw position minus the view's top, so both
        // give the finger's offset inside the view when the parent sits at the screen origin.
        dragOffsetY = lastRawY - this.getTop();

        tapPending = (reachedHorizontalEdge || reachedVerticalEdge) ? false : true;

        // With an edge flag set, a second press within 400 ms and under 12 px of the previous one
        // resets the zoom through setScale(1). For example, 300 ms later and 8 px right, 5 px down
        // counts.
        if(!tapPending && event.getPointerCount() == 1) {
            long currentTime = System.currentTimeMillis();
            if((currentTime - lastTapTime) < 400){

                int xDiffDouble = Math.abs((int) event.getX() - lastTapX);
                int yDiffDouble = Math.abs((int) event.getY() - lastTapY);

                // double tap close to the last tap resets the zoom
                if(xDiffDouble < 12 && yDiffDouble < 12) {

                    lastTapTime = 0;

                    this.setScale(1f);
                }

            }else
                lastTapTime = currentTime;
        }else
            lastTapTime = 0;

        // Stored after the double-tap check so that the check compares against the previous press.
        lastTapX = (int) event.getX();
        lastTapY = (int) event.getY();

    }

    void onPointerDown(MotionEvent event){

        if(event.getPointerCount() == 2){
            touchMode = ZoomState.ZOOM;
            // Starting finger spacing for the pinch; a third finger leaves the mode unchanged.
            lastZoomDistance = spacing(event);
        }
    }

    void onTouchMove(MotionEvent event){
        int xPos, yPos, leftBounds, rightBounds, topBounds, bottomBounds;

        if(touchMode == ZoomState.DRAG){

            // New top-left that keeps the touched point under the finger; it uses the raw position
            // stored at the previous event, so the frame trails the finger by one event.
            xPos = lastRawX - dragOffsetX;
            yPos = (lastRawY - dragOffsetY);

            leftBounds = xPos;
            rightBounds = xPos + this.getWidth();
            topBounds = yPos;
            bottomBounds = yPos + this.getHeight();

            // Along an axis that covers the screen, the frame follows the finger but is clamped:
            // the left edge never passes 0 and the right edge never moves inside screenWidth.
            // Along the other axis the current bounds are kept.
            if(reachedHorizontalEdge){

                if(leftBounds >= 0){
                    leftBounds = 0;
                    rightBounds = leftBounds + this.getWidth();
                }

                if(rightBounds <= screenWidth){
                    rightBounds = screenWidth;
                    leftBounds = rightBounds - getWidth();
                }

            }else{
                leftBounds = this.getLeft();
                rightBounds = this.getRight();
            }

            if(reachedVerticalEdge){

                if(topBounds >= 0){
                    topBounds = 0;
                    bottomBounds = topBounds + this.getHeight();
                }

                if(bottomBounds <= screenHeight){
                    bottomBounds = screenHeight;
                    topBounds = bottomBounds - this.getHeight();
                }
            }else{
                topBounds = this.getTop();
                bottomBounds = this.getBottom();
            }

            // layout runs only when at least one axis may move.
            if(reachedHorizontalEdge || reachedVerticalEdge){
                layoutTo(leftBounds, topBounds, rightBounds, bottomBounds);
            }

            lastRawX = (int) event.getRawX();
            lastRawY = (int) event.getRawY();

        }else if(touchMode == ZoomState.ZOOM){

            currentZoomDistance = spacing(event);

            // Changes of 5 px or less neither zoom nor update lastZoomDistance, so slow pinches
            // add up until they pass the threshold; 200 px to 220 px gives a ratio of 1.1.
            if(Math.abs(currentZoomDistance - lastZoomDistance) > 5){

                zoomScale = currentZoomDistance / lastZoomDistance;

                setScale(zoomScale);

                lastZoomDistance = currentZoomDistance;
            }

        }
    }

    /**
     * Distance between the first two pointers; ZOOM mode holds only while at least two are down,
     * so index 1 exists here.
     */
    float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void layoutTo(int left, int Top, int right,
                          int Bottom) {
        layout(left, Top, right, Bottom);
    }

    /**
     * Each call moves every edge by a sixth of the size times the absolute value of 1 minus
     * zoomRatio. A ratio of 1.5 on a 600 px wide frame moves left and right by 50 px, giving 700
     * px. A ratio of exactly 1 resets the frame to the screen rect.
     */
    void setScale(float zoomRatio){

        int xProposedIncrease = (int) ((this.getWidth() * Math.abs(1 - zoomRatio)) / 6);
        int yProposedIncrease = (int) ((this.getHeight() * Math.abs(1 - zoomRatio)) / 6);

        if((zoomRatio > 1) && (this.getWidth() <= maxFrameWidth)){

            frameLeft = this.getLeft() - xProposedIncrease;
            frameTop = this.getTop() - yProposedIncrease;
            frameRight = this.getRight() + xProposedIncrease;
            frameBottom = this.getBottom() + yProposedIncrease;

            this.setFrame( frameLeft, frameTop, frameRight, frameBottom);

            // Edge flags are recomputed from the new frame after every zoom-in step.
            if(frameTop <= 0 && frameBottom >= screenHeight){
                reachedVerticalEdge = true;
            }else{
                reachedVerticalEdge = false;
            }

            if(frameLeft <= 0 && frameRight >= screenWidth){
                reachedHorizontalEdge = true;
            }else{
                reachedHorizontalEdge = false;
            }

        }else if((zoomRatio < 1) && ((this.getWidth() >= zoomOutWidth) || (this.getHeight() >= zoomOutHeight))){

            frameLeft = this.getLeft() + xProposedIncrease;
            frameTop = this.getTop() + yProposedIncrease;
            frameRight = this.getRight() - xProposedIncrease;
            frameBottom = this.getBottom() - yProposedIncrease;

            // While an axis covers the screen, zoom-out keeps it covering: an edge that would move
            // inside is pinned and the opposite edge takes the whole shrink. If even that leaves a
            // gap, that axis is set to exactly the screen and its flag clears.
            if(reachedVerticalEdge && frameTop > 0){

                frameTop = 0;
                frameBottom = this.getBottom() - yProposedIncrease * 2;

                if(frameBottom < screenHeight){
                    frameBottom = screenHeight;
                    reachedVerticalEdge = false;
                }
            }

            if(reachedVerticalEdge && frameBottom < screenHeight){

                frameBottom = screenHeight;
                frameTop = this.getTop() + yProposedIncrease * 2;

                if(frameTop > 0){
                    frameTop = 0;
                    reachedVerticalEdge = false;
                }
            }

            if(reachedHorizontalEdge && frameLeft >= 0){

                frameLeft = 0;
                frameRight = this.getRight() - xProposedIncrease * 2;

                if(frameRight <= screenWidth){
                    frameRight = screenWidth;
                    reachedHorizontalEdge = false;
                }
            }

            if(reachedHorizontalEdge && frameRight <= screenWidth){

                frameRight = screenWidth;
                frameLeft = this.getLeft() + xProposedIncrease * 2;

                if(frameLeft >= 0){
                    frameLeft = 0;
                    reachedHorizontalEdge = false;
                }
            }

            // Once no axis covers the screen, the shrunken frame is marked for restore and taps
            // stay blocked until FrameAnimTask finishes.
            if(reachedHorizontalEdge || reachedVerticalEdge){
                this.setFrame(frameLeft, frameTop, frameRight, frameBottom);
            }else{
                this.setFrame(frameLeft, frameTop, frameRight, frameBottom);
                needsRestore = true;
                animating = true;
            }

        }else if(zoomRatio == 1){
            // Reached from the double tap: the frame fills the screen exactly and both flags
            // clear.
            this.setFrame(0, 0, screenWidth, screenHeight);
            reachedHorizontalEdge = false;
            reachedVerticalEdge = false;
        }
    }

    /**
     * Captures the current frame and starts the grow-back to screen size; animTask is replaced on
     * every call.
     */
    public void restoreBounds(){
        animTask = new FrameAnimTask(screenWidth, this.getWidth(), this.getHeight());
        animTask.setBounds(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        animTask.execute();
        needsRestore = false;
    }

    /**
     * Set by a zoom-out below screen size and cleared at the end of FrameAnimTask; ACTION_UP
     * reports no tap while it is true.
     */
    private boolean animating = false;

    // Grows the frame step by step until it fills the screen again
    class FrameAnimTask extends AsyncTask<Void, Integer, Void>{

        /**
         * finalWidth is the target width (the screen width); the current size and edges change on
         * every step.
         */
        private int finalWidth, currWidth, currHeight, left, top, right, bottom;
        private float stepSize = 8;
        private float widthToHeightRatio;
        private float xStep, yStep;

        public void setBounds(int left, int top, int right, int bottom){
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public FrameAnimTask(int finalWidth, int currWidth, int currHeight){
            this.finalWidth = finalWidth;
            this.currWidth = currWidth;
            this.currHeight = currHeight;

            // yStep keeps the frame's aspect ratio: a 400 by 300 frame gives a ratio of 0.75 and
            // steps of 8 and 6 px, so each pass grows it by 16 by 12 px.
            widthToHeightRatio = (float) currHeight / currWidth;

            xStep = stepSize;
            yStep = (stepSize * widthToHeightRatio);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread and waits 10 ms per pass. It ends once both sizes reach the
            // screen, which the snaps below force on the pass that overshoots.
            while(currWidth < finalWidth || currHeight < screenHeight){
                left -= xStep;
                top -= yStep;
                right += xStep;
                bottom += yStep;
                currWidth += 2 * xStep;
                currHeight += 2 * yStep;

                // Edges are kept inside the bounds recorded by onLayout.
                left = Math.max(left, layoutTop);
                top = Math.max(top, layoutLeft);
                right = Math.min(right, layoutRight);
                bottom = Math.min(bottom, layoutBottom);

                // Overshooting, or crossing the top or left edge, snaps that axis to the full
                // screen size at 0.
                if(top < 0 || currHeight > screenHeight){
                    currHeight = screenHeight;
                    top = 0;
                    bottom = top + screenHeight;
                }

                if(left < 0 || currWidth > finalWidth){
                    currWidth = finalWidth;
                    left = 0;
                    right = left + currWidth;
                }

                Log.e("CamLiveActivity",  "top=" + top+ ",bottom="+bottom+",left="+left+",right="+right+
                        ",ScreenW="+finalWidth+"/" + currWidth + "H:"+currHeight+"/"+screenHeight);

                // This resolves to the inner setFrame(Integer...), so the change is applied on the
                // UI thread through activity, and only if setmActivity was called.
                setFrame(left, top, right, bottom);

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            animating = false;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setFrame(values);
        }

        /**
         * Views may only change on the UI thread, so the four values are posted through
         * runOnUiThread.
         */
        protected void setFrame(final Integer... values){

            super.onProgressUpdate(values);

            if(activity!=null) {
                activity.runOnUiThread(new Runnable() {

                    public void run() {

                        CamZoomView.this.setFrame(values[0], values[1], values[2], values[3]);
                    }
                });
            }
        }
    }

}
