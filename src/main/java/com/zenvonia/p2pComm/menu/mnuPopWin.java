/*
 * Wraps an Android PopupWindow so subclasses supply the content view and hooks, while this class
 * sets up touch handling and window flags. The constructor installs a touch interceptor that turns
 * a touch outside the window into a dismissal when shouldDismiss allows it. Subclasses call
 * setContentView first and then show, which runs onBeforeShow before it applies the background,
 * size and touch flags.
 */
package com.zenvonia.p2pComm.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * PopupWindow helper class.
 */
public class mnuPopWin {
    protected Context context;
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    protected View contentView;
    protected Drawable background = null;

    public mnuPopWin(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);

        // when a touch event happens outside of the window
        // make the window go away
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            // Outside touches are always consumed, even when shouldDismiss refuses; every other
            // event returns false so the popup's own views still handle it.
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("SCHITM", "getAction :" + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if(shouldDismiss())
                        mnuPopWin.this.popupWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Subclass hook: returning false keeps the popup open when the user touches outside it.
     */
    public boolean shouldDismiss() { return true; }
    protected void onDismiss() { }
    protected void onBeforeShow() {}

    protected void show(int with, int height) {
        if (contentView == null) {
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        }

        onBeforeShow();

        // With no background set by the caller, an empty BitmapDrawable is installed, so the
        // window always has a background drawable.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(with);
        popupWindow.setHeight(height);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Outside-touchable is what lets the interceptor above receive ACTION_OUTSIDE events.
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Callback for a menu item click, carrying the popup, the item position, an action id and the
     * clicked view.
     */
    public interface OnItemClickListener {
        public void onOperClick(mnuPopWin source, int pos, int actionId, View v);
    }

    public interface OnDismissListener {
        public void onDismissed();
    }
}
