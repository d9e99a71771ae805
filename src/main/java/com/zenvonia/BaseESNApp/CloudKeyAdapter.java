/*
 * Lists the cloud service keys of one camera device: the row count comes from the device's
 * cloudServInfo.KeyCount, and each row reads the matching entry of cloudKeys. A row shows the
 * key's type text with its masked form, plus a status text, icon and colour chosen from the key's
 * status code.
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
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataCloudKeyInfor;

public class CloudKeyAdapter extends BaseAdapter {
	
	private Context context = null;
	
	CamDevice device;
	
	public CloudKeyAdapter(Context context, CamDevice cam) {
		this.context = context;
		this.device = cam;
	}
	
	@Override
	public int getCount() {
		// Counts from KeyCount rather than from the key list, so cloudKeys must hold at least
		// KeyCount entries before the list is drawn.
		return device.cloudServInfo.KeyCount;
	}
	
	@Override
	public Object getItem(int arg0) {
		// Out-of-range positions return null, and getView then leaves that row at its layout
		// defaults.
		if(arg0>=0 && arg0<device.cloudServInfo.KeyCount)
		    return device.cloudKeys.get(arg0);
        else
            return null;
	}
	
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	public String getKeyTypeText(String key){
		String sKeyType = "";
		// Type codes 0 to 3 map to the four plan strings; any other code shows the invalid-key
		// text.
		switch(P2PDataCloudKeyInfor.getKeyType(key)){
		case 0:
			sKeyType = context.getString(R.string.str_use_cloud_key_day7mv);
			break;
		case 1:
			sKeyType = context.getString(R.string.str_use_cloud_key_day7all);
			break;
		case 2:
			sKeyType = context.getString(R.string.str_use_cloud_key_day30mv);
			break;
		case 3:
			sKeyType = context.getString(R.string.str_use_cloud_key_day30all);
			break;
		default:
			sKeyType = context.getString(R.string.str_use_cloud_invalid_key);
			break;
		}
		return sKeyType;
	}
	
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		View v = LayoutInflater.from(context).inflate(R.layout.lstitem_cloudkey, null);
		ImageView imgState = (ImageView)v.findViewById(R.id.imgKeyStu);
		TextView lbKeyName = (TextView)v.findViewById(R.id.lbKeyName);
		TextView lbKeyStatus = (TextView)v.findViewById(R.id.lbKeyStatus);
		// Stays key_exp, with an empty status text, when the status code is outside 0 to 3.
		int pic = R.drawable.key_exp;
		P2PDataCloudKeyInfor ckInfo = (P2PDataCloudKeyInfor)getItem(arg0);
		if(ckInfo!=null){
			lbKeyName.setText(String.format("%s, %s", getKeyTypeText(ckInfo.Key), ckInfo.GetKeyMaskShow()));
			String sKeyStatus = "";
			switch(ckInfo.Status){
			// Statuses 0 and 1 share an icon and a colour and differ only in their text.
			case 0:
				sKeyStatus = context.getString(R.string.str_use_cloud_keyunused);
				pic = R.drawable.key_bind;
                lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_cloud_key_bind));
				break;
			case 1:
				sKeyStatus = context.getString(R.string.str_use_cloud_keybind);
				pic = R.drawable.key_bind;
                lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_cloud_key_bind));
				break;
			case 2:
                // Adds the key's start and end time, as "label, start-end", unless isBvOrFrcam is
                // true, in which case only the label is shown.
                if(!AppCustomize.getInstance(context).isBvOrFrcam())
				    sKeyStatus = String.format("%s, %s-%s", context.getString(R.string.str_use_cloud_keyinuse)
						    , ckInfo.GetKeyStartTime(), ckInfo.GetKeyEndTime());
                else
                    sKeyStatus = String.format("%s", context.getString(R.string.str_use_cloud_keyinuse));
				pic = R.drawable.key_used;
				lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
				break;
			case 3:
                if(!AppCustomize.getInstance(context).isBvOrFrcam())
				    sKeyStatus = String.format("%s, %s-%s", context.getString(R.string.str_use_cloud_keyexp)
						    , ckInfo.GetKeyStartTime(), ckInfo.GetKeyEndTime());
                else
                    sKeyStatus = String.format("%s", context.getString(R.string.str_use_cloud_keyexp));
				pic = R.drawable.key_exp;
				lbKeyStatus.setTextColor(context.getResources().getColor(R.color.clr_cloud_key_exp));
				break;
			}
			lbKeyStatus.setText(sKeyStatus);	
			imgState.setImageResource(pic);
		}
		return v;
	}

}
