/*
 * Holds a footer row's view for a RecyclerView, binding no data and looking up no child views.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CustomFooterViewHolder extends RecyclerView.ViewHolder {

    public CustomFooterViewHolder(final View itemView) {
        super(itemView);
    }
}
