/*
 * Popup menu with select-all, delete and cancel buttons, built on mnuPopWin. The constructor
 * inflates the layout and wires all three buttons to this object. onClick forwards every press to
 * the listener set through setOperListener, and the pressed view's id tells the listener which
 * button it was. showAt opens the menu full width at the bottom of the parent, without focus.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.menu.mnuPopWin;

public class mnuPopListOper extends mnuPopWin
		implements View.OnClickListener, PopupWindow.OnDismissListener {
	
	private int selectedIndex = 0;
	public Button btnSelectAll, btnDelete, btnCancel;
	private View menuView;
	
	private LayoutInflater inflater;
	private OnItemClickListener operListener;
    private mnuPopWin.OnDismissListener dismissListener;
    private boolean suppressDismiss;
	
	private int pendingCount, maxSelection;
	
	@Override
	public boolean shouldDismiss() {
        return false;
	}
	
	public mnuPopListOper(Context context) {
		super(context);
		// The inflater must be set before initLayout runs, because initLayout uses it.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initLayout(R.layout.pop_mnu_listop);
        maxSelection = 5;
		pendingCount = 0;
	}



	public void initLayout(int res) {
		menuView = (ViewGroup) inflater.inflate(res, null);

		setContentView(menuView);

        // Any layout passed to initLayout must contain these three button ids.
        btnSelectAll = (Button)menuView.findViewById(R.id.btnSelectAll);
		btnDelete = (Button)menuView.findViewById(R.id.btnDel);
		btnCancel = (Button)menuView.findViewById(R.id.btnCancel);
        
        btnSelectAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (operListener != null) {
			// The index argument is always 0, so the listener tells the buttons apart by
			// v.getId().
			operListener.onOperClick(this, 0, v.getId(), v);
		}
	}

    public void setOperListener(OnItemClickListener listener){
        operListener = listener;
    }

    public void showAt(View parent) {
		show(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focus is cleared before showAtLocation so that it applies to this showing.
		popupWindow.setFocusable(false);
	    popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
	
	@Override
	public void onDismiss() {
        // Passes the dismissal on unless suppressDismiss is set or no dismiss listener is present.
        if(!suppressDismiss && dismissListener!=null)
	        dismissListener.onDismissed();
	}

}
