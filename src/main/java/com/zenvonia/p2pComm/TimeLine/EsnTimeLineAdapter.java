/*
 * Supplies a RecyclerView with one EsnTimeLineItemView per hour between startTime and endTime,
 * which begin about 168 hours before and 12 hours after construction. Each bound view receives its
 * position, this adapter and a copy of the slot list, and while drawing calls back getSlotTime for
 * its hour and indexOf for bar colours; indexOf forwards to the OnBarTimeDrawListener set through
 * setIndexResolver. setWidthOffset, setViewHeight and setSlots change shared state and then call
 * notifyDataSetChanged so every item is rebound with the new values.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

public class EsnTimeLineAdapter extends RecyclerView.Adapter<EsnTimeLineAdapter.ItemViewHolder>{

     class ItemViewHolder extends  RecyclerView.ViewHolder
    {
        private EsnTimeLineItemView timeLineView;
        private View rootView;

        public ItemViewHolder(EsnTimeLineItemView itemView) {
            super(itemView);
            this.rootView = itemView;
            this.timeLineView =  itemView;
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem( holder, position);
    }

    @Override
    public ItemViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemHolder( parent, viewType);
    }

    public final int slotCount = 12;
    public final  int halfDayMillis = 12*3600000;


    public long startTime = 0;
    public long endTime = 0;

    OnBarTimeDrawListener indexResolver = null;

    private Context context;
    private int screenWidth;
    private int widthOffset = 0;

    /**
     * Matches the item view's own default height of 178dp.
     */
    private int viewHeight = TimeFormatter.dpToPx(178   );
    /**
     * Set to 2 when setViewHeight grows the height and to 1 otherwise.
     */
    private int animationMode = 2;

    private final AnimationSet risingAnimation;
    private final AnimationSet fallingAnimation;

    public EsnTimeLineAdapter(Context context)
    {
        super();

        this.slots = new ArrayList<Object>();
        this.context = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point sizePt = new Point();
        display.getSize(sizePt);
        screenWidth=sizePt.x;


        // Passed as shareInterpolator, so each animation in a set keeps its own interpolator.
        boolean fInAnimation = false;
        AnimationSet animSet;

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // Moves the view 3dp to the left on X while the alpha rises; with REVERSE and 30 repeats,
        // each one-second pass plays back and forth.
        Animation shift = new TranslateAnimation( Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -TimeFormatter.dpToPx(3),
                                                        Animation.ABSOLUTE,0.0f, Animation.ABSOLUTE,
                                                       0.0f);
        fadeIn.setDuration(1000);
        fadeIn.setRepeatCount( 30);
        fadeIn.setRepeatMode(Animation.REVERSE);
        shift.setDuration(1000);
        shift.setRepeatCount( 30);
        shift.setRepeatMode(Animation.REVERSE);
        animSet = new AnimationSet( fInAnimation);
        animSet.addAnimation(fadeIn);
        animSet.addAnimation(shift);
        animSet.setDuration(1000);
        animSet.setRepeatCount( 30);
        this.risingAnimation = animSet;


        // fadeOut is prepared but the falling set reuses fadeIn
        Animation fadeOut = new AlphaAnimation( 1.0f, 0.0f);
        // Mirror of the rising shift: 3dp to the right on X.
        shift = new TranslateAnimation( Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, TimeFormatter.dpToPx(3),
                                            Animation.ABSOLUTE,0.0f, Animation.ABSOLUTE,
                                                0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setRepeatCount( 30);
        fadeOut.setRepeatMode(Animation.REVERSE);
        shift.setDuration(1000);
        shift.setRepeatCount( 30);
        shift.setRepeatMode(Animation.REVERSE);
        animSet = new AnimationSet( fInAnimation);
        animSet.addAnimation(fadeIn);
        animSet.addAnimation(shift);
                                                                                                                animSet.setDuration(1000);
        animSet.setDuration    (1000);
        animSet.setRepeatCount( 30);
        this.fallingAnimation = animSet;

        // 14 half days is 168 hours; with endTime 12 hours ahead, getItemCount normally yields 180
        // hourly items.
        startTime = alignToHour( System.currentTimeMillis() -halfDayMillis*14);
        endTime = alignToHour( System.currentTimeMillis() + halfDayMillis);

    }

    public ItemViewHolder createItemHolder(ViewGroup parent , int viewType) {


        return new  ItemViewHolder(new EsnTimeLineItemView( this.context));
    }


    public void bindItem( ItemViewHolder holder, int position )
    {

        int vh = this.viewHeight;

        int viewWidth = getItemWidth();
        // The second LayoutParams below replaces this one, so the row ends up with the item width
        // and wrap-content height; the height reaches the view through setViewHeight.
        RecyclerView.LayoutParams params2  = new  RecyclerView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, vh);
        holder.rootView.setLayoutParams(params2);

        holder.timeLineView.bindAdapter( position, this);
        holder.timeLineView.setVedioTimeSlot(this.slots);

        params2  = new  RecyclerView.LayoutParams( viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.rootView.setLayoutParams(params2);
        holder.timeLineView.postInvalidate();

        holder.timeLineView.setViewHeight( viewHeight);

    }

    public int getItemCount() {


        // Integer division drops a partial hour, and a negative span is clamped to zero items.
        long hourCount = (this.endTime - this.startTime)/3600000;
        if( hourCount < 0 ) hourCount = 0;

        Log.i("Check", "getItemCount:" + hourCount);

        return (int) hourCount;
    }


    public void setIndexResolver(OnBarTimeDrawListener indexResolver) {
        this.indexResolver = indexResolver;
    }

    public int indexOf(long startTime, int secondsOfDuration) {
        // The item view uses this value directly as an ARGB colour; -1 is opaque white.
        return indexResolver != null
                ? indexResolver.getTimeItemColor(startTime, secondsOfDuration)
                : -1;
    }

    public long getSlotTime( int position )
    {
        // Each position is one hour after startTime: position 3 maps to startTime + 10,800,000 ms.
        return  this.startTime + 3600000*position;
    }


    long alignToHour(long time) {
        // Integer division gives whole hours; the count is raised by one when it is positive
        // modulo 3600000, then multiplied back, so the result is always a whole number of hours in
        // milliseconds.
        long seconds = time / 3600000;
        if( (seconds % 3600000 ) > 0   )
            seconds +=1;

        return seconds*(3600000);
    }

    public int getItemWidth() {

        // Base width of 4000 px per hour plus the offset; a sum of 0, as with an offset of -4000,
        // becomes 1 so getHourScale never returns 0.
        int W=  widthOffset + 4000;
        if( W == 0)
            W = 1;



        return W ;
    }

    public double getHourScale()
    {
        // Pixels per millisecond: the default 4000 px item gives 4000/3600000, about 0.00111.
        return  (double)getItemWidth()/3600000.0d;
    }

    public float getHourScaleF()
    {
        return  (float)getItemWidth()/3600000.0f;
    }


    public void setWidthOffset(int widthOffset) {
        this.widthOffset = widthOffset;
        notifyDataSetChanged();
    }

    public int getWidthOffset() {
        return widthOffset;
    }

    public void setViewHeight(int viewHeight) {

        this.animationMode = 1;
        if( this.viewHeight < viewHeight )
            this.animationMode = 2;

        this.viewHeight = viewHeight;


        notifyDataSetChanged();
    }


    private List<Object> slots;


    public void setSlots(List<Object> list ) {

        // Copies into the adapter's own list, so later changes to the caller's list are not seen.
        this.slots.clear();
        this.slots.addAll( list);

        notifyDataSetChanged();
    }

}
