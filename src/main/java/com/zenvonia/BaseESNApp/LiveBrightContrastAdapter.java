/*
 * Backs a list of two popup rows, brightness then contrast, each showing the icon and label of a
 * PopupItem built from string and drawable resources. Item ids equal positions, so a click handler
 * can tell the rows apart as 0 or 1.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.tools.CustomPopupWindow.PopupItem;

import java.util.ArrayList;
import java.util.List;

public class LiveBrightContrastAdapter extends BaseAdapter {

    Context context;
    List<PopupItem> items = null;

    public LiveBrightContrastAdapter(Context context) {
        this.context = context;
        initItems();
    }

    /**
     * Built once in the constructor, so the list always holds these two items in this order.
     */
    private void initItems() {
        items = new ArrayList<PopupItem>();
        PopupItem brt = new PopupItem(context, R.string.str_Live_Popwin_Brightness, R.drawable.imini_live_btn_brt);
        PopupItem cst = new PopupItem(context, R.string.str_Live_Popwin_Contrast, R.drawable.btn_cst);
        items.add(brt);
        items.add(cst);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.lstitem_live_brt_cst, null);

        ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
        TextView lbName = (TextView) view.findViewById(R.id.lbName);

        // position indexes items directly: 0 is brightness and 1 is contrast.
        PopupItem item = items.get(position);

        imgLogo.setImageDrawable(item.getIcon());
        lbName.setText(item.getText2());

        return view;
    }
}
