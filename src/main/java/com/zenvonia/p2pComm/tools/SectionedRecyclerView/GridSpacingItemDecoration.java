package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class  GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The column is derived from the flat adapter position. For example, with spanCount 3,
        // position 4 falls in column 1.
        int position = parent.getChildAdapterPosition(view) ; // item position
        int column = position % this.spanCount ; // item column

        if (this.includeEdge) {
            // Example with spanCount 3 and spacing 12: columns get left/right offsets of 12/4, 8/8
            // and 4/12, so every gap totals 12.
            outRect.left = this.spacing - column * this.spacing / this.spanCount ; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * this.spacing / this.spanCount ; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < this.spanCount) { // top edge
                outRect.top = this.spacing;
            }
            outRect.bottom = this.spacing; // item bottom
        } else {
            // Same example without edges: the offsets are 0/8, 4/4 and 8/0, so the outer edges get
            // no space.
            outRect.left = column * this.spacing / this.spanCount ; // column * ((1f / spanCount) * spacing)
            outRect.right = this.spacing - (column + 1) * this.spacing / this.spanCount ; // spacing - (column + 1) * ((1f / spanCount) * spacing)

            if (position >= this.spanCount) {
                outRect.top = this.spacing; // item top
            }
        }
    }

}
