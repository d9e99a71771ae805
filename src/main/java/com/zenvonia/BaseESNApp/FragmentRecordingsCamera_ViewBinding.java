/*
 * Binds the RecyclerView with id vwRecycler into FragmentRecordingsCamera.m_vwRecycler when
 * ButterKnife.bind runs, and clears that field again on unbind.
 */
package com.zenvonia.BaseESNApp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import com.zenvonia.BVCAM.R;

public class FragmentRecordingsCamera_ViewBinding implements Unbinder {
    private FragmentRecordingsCamera target;

    @UiThread
    public FragmentRecordingsCamera_ViewBinding(FragmentRecordingsCamera target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the layout has no vwRecycler view, so a missing id
        // fails at bind time rather than on first use.
        target.m_vwRecycler = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.vwRecycler, "field \'m_vwRecycler\'", RecyclerView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        FragmentRecordingsCamera target = this.target;
        // Each binding can be unbound once; a second call throws because target is already
        // cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_vwRecycler = null;
    }
}
