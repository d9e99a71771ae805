/*
 * Connects the recordings activity to its layout: each field is looked up by id in the source view
 * and cast to its type, and the six buttons get listeners that forward to the activity's two click
 * handlers. unbind undoes this by nulling every field and removing every listener, and it can run
 * only once.
 */
package com.zenvonia.BaseESNApp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.tools.CustomViewPager;

public class CamRecordView_HDPro_ViewBinding implements Unbinder {
    /**
     * Becomes null once unbind has run; a second unbind then throws.
     */
    private CamRecordView_HDPro target;

    private View viewReSeh;
    private View viewDel;
    private View viewEdit;
    private View viewLocal;
    private View viewCam;
    private View viewDownload;

    @UiThread
    public CamRecordView_HDPro_ViewBinding(final CamRecordView_HDPro target, View source) {
        this.target = target;

        // The required-view lookups throw when an id is missing from the layout or the view has
        // the wrong type, so a broken layout fails at bind time rather than on first use.
        target.m_layTitle = Utils.findRequiredViewAsType(source, R.id.layTitle, "field 'm_layTitle'", RelativeLayout.class);
        View view;
        // One lookup serves both the field and the click listener, and the view is kept in
        // viewReSeh so unbind can detach it.
        view = Utils.findRequiredView(source, R.id.btnReSeh, "field 'm_btnFilter' and method 'onImageButtonClicked'");
        target.m_btnFilter = Utils.castView(view, R.id.btnReSeh, "field 'm_btnFilter'", ImageButton.class);
        viewReSeh = view;
        // ButterKnife's debouncing listener ignores a repeat click until the main thread
        // re-enables clicks, so a fast double tap reaches the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onImageButtonClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnDel, "field 'm_btnDel' and method 'onImageButtonClicked'");
        target.m_btnDel = Utils.castView(view, R.id.btnDel, "field 'm_btnDel'", ImageButton.class);
        viewDel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onImageButtonClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnEdit, "field 'm_btnEdit' and method 'onImageButtonClicked'");
        target.m_btnEdit = Utils.castView(view, R.id.btnEdit, "field 'm_btnEdit'", ImageButton.class);
        viewEdit = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onImageButtonClicked(v);
            }
        });
        // No cast is needed here because the field is a plain View.
        target.m_vwIndicator = Utils.findRequiredView(source, R.id.vwIndicator, "field 'm_vwIndicator'");
        view = Utils.findRequiredView(source, R.id.btnLocal, "field 'm_btnLocal' and method 'onViewClicked'");
        target.m_btnLocal = Utils.castView(view, R.id.btnLocal, "field 'm_btnLocal'", Button.class);
        viewLocal = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnCam, "field 'm_btnCam' and method 'onViewClicked'");
        target.m_btnCam = Utils.castView(view, R.id.btnCam, "field 'm_btnCam'", Button.class);
        viewCam = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnDownload, "field 'm_btnDownload' and method 'onViewClicked'");
        target.m_btnDownload = Utils.castView(view, R.id.btnDownload, "field 'm_btnDownload'", Button.class);
        viewDownload = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The pager has no click handling, so no view reference is kept for it.
        target.m_vpClient = Utils.findRequiredViewAsType(source, R.id.vpClient, "field 'm_vpClient'", CustomViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The field is cleared before the views are released, so a repeated call hits the
        // exception above.
        CamRecordView_HDPro target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_layTitle = null;
        target.m_btnFilter = null;
        target.m_btnDel = null;
        target.m_btnEdit = null;
        target.m_vwIndicator = null;
        target.m_btnLocal = null;
        target.m_btnCam = null;
        target.m_btnDownload = null;
        target.m_vpClient = null;

        // Listeners are removed so the buttons no longer reference the activity.
        viewReSeh.setOnClickListener(null);
        viewReSeh = null;
        viewDel.setOnClickListener(null);
        viewDel = null;
        viewEdit.setOnClickListener(null);
        viewEdit = null;
        viewLocal.setOnClickListener(null);
        viewLocal = null;
        viewCam.setOnClickListener(null);
        viewCam = null;
        viewDownload.setOnClickListener(null);
        viewDownload = null;
    }
}
