/*
 * Holds a section header row and colors it once, when it is created. The app type, the record mode
 * and the section type integer together pick the background color, and setTitle writes the text
 * later. The itemView must contain the layRoot and title views. The stored type also decides, in
 * setTitle, whether the text turns green.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;

public class CustomHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private LinearLayout rootLayout;
    private Context context;
    private int type;

    public CustomHeaderViewHolder(final Context context, final View itemView, boolean recordMode, final int type) {
        super(itemView);
        this.context = context;
        this.type = type;
        rootLayout = (LinearLayout)itemView.findViewById(R.id.layRoot);
        titleView = (TextView) itemView.findViewById(R.id.title);

        // The app type is checked first, so for ESNAPP_P2PLIVECAM neither recordMode nor type has
        // any effect and the snapshot color is used.
        if ( AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM ) {
            rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.clr_hdminipro_title_bg_snapshot ));
        }else{
            // Outside record mode the section type picks the color; any type other than 2 or 3
            // falls back to the snapshot color.
            if (!recordMode) {
                if ( type == 2 ) {
                    rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.clr_hdminipro_title_bg_record ));
                }else if ( type == 3 ){
                    rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.clr_hdminipro_title_bg_alarm ));
                }else{
                    rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.clr_hdminipro_title_bg_snapshot ));
                }
            }else{
                rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.clr_hdminipro_title_bg_record));
            }
        }
    }

    public void setTitle(String title) {
        // Only type 3 changes the text color; other types keep whatever text color the layout
        // gives.
        if ( type == 3 ){
            titleView.setTextColor(context.getResources().getColor(R.color.clr_hdminipro_theme_green));
        }
        titleView.setText(title);
    }
}
