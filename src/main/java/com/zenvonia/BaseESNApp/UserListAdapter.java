/*
 * Adapts the camera's valid users for a list view and shows each user's name next to a role name
 * and role icon. The role arrays are indexed by the user's group index: 0 is admin, 1 operator and
 * 2 guest. Rows are inflated fresh each time from the same layout the sensor list uses.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataUserItem;

public class UserListAdapter extends BaseAdapter {

    private Context         context = null;
    private CamDevice       camera = null;
    public String[]         roleNames;
    public int[]            roleIcons;

    public UserListAdapter(Context ctx, CamDevice cam){

        this.context = ctx;
        this.camera = cam;

        // The order here must match the group index that each user item returns.
        roleNames = new String[3];
        roleNames[0] = ctx.getString(R.string.str_admin);
        roleNames[1] = ctx.getString(R.string.str_operator);
        roleNames[2] = ctx.getString(R.string.str_guest);

        roleIcons = new int[3];
        roleIcons[0] = R.drawable.usr_admin;
        roleIcons[1] = R.drawable.usr_oper;
        roleIcons[2] = R.drawable.usr_guest;
    }

    @Override
    public int getCount() {
        // Counts only valid users, and getItem indexes within that same filtered list.
        return (camera == null )? 0 : camera.userConfig.GetValidUserCount();
    }

    @Override
    public Object getItem(int arg0) {
        // Negative positions give null; the bounds of the upper end are left to
        // GetValidUserItemByIDX.
        return ( arg0 < 0 )? null : camera.userConfig.GetValidUserItemByIDX(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View    itmView = inflater.inflate(R.layout.lstitem_funitem, null);
        ImageView imgico = (ImageView)itmView.findViewById(R.id.imgLogo);
        TextView  btn = (TextView)itmView.findViewById(R.id.lbItemName);

        P2PDataUserItem uitm = (P2PDataUserItem)getItem(arg0);
        if ( uitm != null ){
            // For example, group index 1 picks the operator icon and shows the row as the name
            // followed by two spaces and "<operator>" in the localized text.
            Drawable icon = this.context.getResources().getDrawable(roleIcons[uitm.GetGroupSelIndex()]);
            imgico.setImageDrawable(icon);
            btn.setText(String.format("%s  <%s>", uitm.User, roleNames[uitm.GetGroupSelIndex()]));
        }
        else{
            imgico.setImageDrawable(null);
            btn.setText("");
        }

        return itmView;
    }
}
