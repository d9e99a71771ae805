/*
 * Binds CamSnapshotViewItem_HDPro for ButterKnife. The constructor fills the activity's annotated
 * view fields from the source view, attaches the back and delete click handlers, and loads the two
 * drawables and two strings through the source view's context. unbind clears the view fields and
 * detaches both click listeners, so the activity must not touch those views afterwards. A second
 * unbind throws IllegalStateException.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomGallery;

public class CamSnapshotViewItem_HDPro_ViewBinding implements Unbinder {
  private CamSnapshotViewItem_HDPro target;

  private View btnBackView;

  private View btnDelView;

  @UiThread
  public CamSnapshotViewItem_HDPro_ViewBinding(final CamSnapshotViewItem_HDPro target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the ID is missing from the layout or the view has another
    // type, so a mismatched layout fails at bind time.
    target.m_lbTitle = Utils.findRequiredViewAsType(source, R.id.lbSehCamera, "field 'm_lbTitle'", TextView.class);
    target.m_lbDetail = Utils.findRequiredViewAsType(source, R.id.lbImgDetail, "field 'm_lbDetail'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnBack, "field 'm_btnBack' and method 'onBtnBackClicked'");
    target.m_btnBack = Utils.castView(view, R.id.btnBack, "field 'm_btnBack'", ImageButton.class);
    btnBackView = view;
    // ButterKnife's DebouncingOnClickListener drops a tap that arrives before the previous click
    // has been released, so rapid taps on one button run the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnBackClicked();
      }
    });
    target.m_layTitle = Utils.findRequiredViewAsType(source, R.id.layTitle, "field 'm_layTitle'", RelativeLayout.class);
    target.m_gyShow = Utils.findRequiredViewAsType(source, R.id.gyShow, "field 'm_gyShow'", CustomGallery.class);
    view = Utils.findRequiredView(source, R.id.btnReSeh, "field 'm_btnDel' and method 'onBtnDelClicked'");
    target.m_btnDel = Utils.castView(view, R.id.btnReSeh, "field 'm_btnDel'", ImageButton.class);
    btnDelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnDelClicked();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    target.m_imgDel = ContextCompat.getDrawable(context, R.drawable.file_del);
    target.m_imgBack = ContextCompat.getDrawable(context, R.drawable.back);
    target.m_strTitle = res.getString(R.string.str_Snapshot);
    target.m_strAlarm = res.getString(R.string.str_Alarm);
  }

  @Override
  @CallSuper
  public void unbind() {
    CamSnapshotViewItem_HDPro target = this.target;
    // Nulling target before clearing makes any second unbind fail at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_lbTitle = null;
    target.m_lbDetail = null;
    target.m_btnBack = null;
    target.m_layTitle = null;
    target.m_gyShow = null;
    target.m_btnDel = null;

    // Detaching both listeners removes their references to the activity.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    btnDelView.setOnClickListener(null);
    btnDelView = null;
  }
}
