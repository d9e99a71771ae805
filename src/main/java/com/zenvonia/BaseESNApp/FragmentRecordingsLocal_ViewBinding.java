/*
 * Binds vwRecycler into FragmentRecordingsLocal.m_vwRecycler when ButterKnife.bind runs, and sets
 * that field to null on unbind.
 */
package com.zenvonia.BaseESNApp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import com.zenvonia.BVCAM.R;

public class FragmentRecordingsLocal_ViewBinding implements Unbinder {
    private FragmentRecordingsLocal target;

    @UiThread
    public FragmentRecordingsLocal_ViewBinding(FragmentRecordingsLocal target, View source) {
        this.target = target;

        // Throws at bind time if the inflated layout has no vwRecycler view of type RecyclerView.
        target.m_vwRecycler = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.vwRecycler, "field \'m_vwRecycler\'",
                RecyclerView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        FragmentRecordingsLocal target = this.target;
        // unbind can run only once per binding; a repeat call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_vwRecycler = null;
    }
}
