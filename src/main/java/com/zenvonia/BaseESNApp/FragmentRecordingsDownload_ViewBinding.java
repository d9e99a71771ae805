/*
 * Binds the vwRecycler view into FragmentRecordingsDownload.m_vwRecycler when ButterKnife.bind
 * runs, and sets that field to null on unbind.
 */
package com.zenvonia.BaseESNApp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import com.zenvonia.BVCAM.R;

public class FragmentRecordingsDownload_ViewBinding implements Unbinder {
    private FragmentRecordingsDownload target;

    @UiThread
    public FragmentRecordingsDownload_ViewBinding(FragmentRecordingsDownload target, View source) {
        this.target = target;

        // Throws at bind time if the inflated layout has no vwRecycler view of type RecyclerView.
        target.m_vwRecycler = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.vwRecycler, "field \'m_vwRecycler\'",
                RecyclerView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        FragmentRecordingsDownload target = this.target;
        // Each binding can be unbound once; the fragment creates a new binding in each
        // onCreateView, so one unbind per view is expected.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_vwRecycler = null;
    }
}
