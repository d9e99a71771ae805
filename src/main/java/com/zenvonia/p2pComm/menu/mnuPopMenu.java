/*
 * Builds a popup menu on top of mnuPopWin by inflating one of two menu layouts and giving the
 * inflated view to the base class as its content. The constructor picks the layout from the
 * orientation, and inflateMenu keeps the item container, the two arrow images and the scroll view
 * found in it. onDismiss passes a dismissal on to the registered listener unless suppressDismiss
 * is set.
 */
package com.zenvonia.p2pComm.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.zenvonia.BVCAM.R;

import java.util.ArrayList;
import java.util.List;

public class mnuPopMenu extends mnuPopWin implements PopupWindow.OnDismissListener {
    private List<Object> items = new ArrayList<Object>();
    private LayoutInflater inflater;
    private ViewGroup itemContainer;
    private View menuView;

    private int maxItems;
    private int startIndex;
    private mnuPopWin.OnDismissListener dismissListener;
    private boolean suppressDismiss;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private ScrollView scrollView;
    private int orientation, currentIndex = 0;

    public mnuPopMenu(Context context) {
        this(context, 1);
    }

    /**
     * Orientation 0 selects the horizontal layout; any other value, including the 1 used by the
     * one-argument constructor, selects the vertical one.
     */
    public mnuPopMenu(Context context, int orientation) {
        super(context);
        this.orientation = orientation;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.orientation == 0) {
            inflateMenu(R.layout.pop_menu_h);
        } else {
            inflateMenu(R.layout.pop_menu_v);
        }

        maxItems = 5;
        startIndex = 0;
    }

    /**
     * Replaces the whole content view, so a second call drops the views found by the first; it has
     * to run before mnuPopWin.show, which throws while no content view is set.
     */
    public void inflateMenu(int res) {
        menuView = (ViewGroup) inflater.inflate(res, null);
        itemContainer = (ViewGroup) this.menuView.findViewById(R.id.lst_mnu_cnt);
        arrowDown = (ImageView) this.menuView.findViewById(R.id.mnu_arrow_down);
        arrowUp = (ImageView) this.menuView.findViewById(R.id.mnu_arrow_up);
        scrollView = (ScrollView) this.menuView.findViewById(R.id.mnu_scol_cnt);
        menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(menuView);
    }

    @Override
    public void onDismiss() {
        if (!suppressDismiss && dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
