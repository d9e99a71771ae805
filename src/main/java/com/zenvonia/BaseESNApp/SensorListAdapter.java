/*
 * Adapts the camera's sensorList for a list view and inflates a fresh row for each position with
 * the same 433M icon. A sensor whose Code is 0 is shown with a small status tag that depends on
 * the camera's learn state. Sensors with a code show their plain name in black.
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
import com.zenvonia.p2pComm.P2PData433MSensor;

public class SensorListAdapter extends BaseAdapter {

    private Context         context = null;
    private CamDevice       camera = null;

    public SensorListAdapter(Context ctx, CamDevice cam){
        this.context = ctx;
        this.camera = cam;
    }

    void refresh(){
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // With no camera the list is empty, so getItem and getView are never asked for a row.
        return (camera == null )? 0 : camera.sensorList.size();
    }

    @Override
    public Object getItem(int arg0) {

        // Out-of-range positions give null, which getView shows as a blank row.
        return ( arg0 < 0 || arg0 >= camera.sensorList.size() )? null : camera.sensorList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(this.context);
        View    itmView = inflater.inflate(R.layout.lstitem_funitem, null);
        ImageView imgico = (ImageView)itmView.findViewById(R.id.imgLogo);
        TextView  btn = (TextView)itmView.findViewById(R.id.lbItemName);

        P2PData433MSensor itm = (P2PData433MSensor)getItem(position);
        if ( itm != null ){

            Drawable icon = this.context.getResources().getDrawable(R.drawable.fun_433m);
            imgico.setImageDrawable(icon);

            // Code 0 marks a sensor still being learned; if the device reports the learned code
            // already exists, the row shows the exists tag in red, otherwise the learning tag in
            // the theme color.
            if ( itm.Code == 0) {

                if (camera.cfg433M.isLearnGetAExistsCode() ) {
                    btn.setText(String.format("%s <%s>", itm.Name,
                            itmView.getResources().getString(R.string.str_sensor_exists)));
                    btn.setTextColor(0xffff0000);
                }
                else{
                    btn.setText(String.format("%s <%s>", itm.Name,
                            itmView.getResources().getString(R.string.str_learning_sensor)));
                    btn.setTextColor(itmView.getResources().getColor(R.color.clr_tabtxt_a));
                }
                // Tagged rows use size 11 so the longer text fits, against 14 for plain names.
                btn.setTextSize(11);
            }
            else{
                btn.setText(itm.Name);
                btn.setTextColor(0xff000000);
                btn.setTextSize(14);
            }
        }
        else{
            imgico.setImageDrawable(null);
            btn.setText("");
        }

        return itmView;
    }
}
