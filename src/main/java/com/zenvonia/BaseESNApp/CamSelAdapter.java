/*
 * Adapts CamManager's camera list for a selection list, with an optional leading "all cameras" row
 * and an optional online-only filter set through setFilter. getCount and getItem read CamManager
 * on every call, so the rows follow its current contents once the adapter is notified.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class CamSelAdapter extends BaseAdapter {

	Context context = null;
	SDCardTool sdCardTool;
	/**
	 * By default the all row is shown together with every camera.
	 */
	boolean hasAllRow=true,showOnlineOnly=false;
	public CamSelAdapter(Context context){
		this.context = context;
		sdCardTool = new SDCardTool(context);
	}
	public void setFilter( boolean showOnlineOnly, boolean hasAllRow){
		this.hasAllRow=hasAllRow;
		this.showOnlineOnly=showOnlineOnly;
	}

	@Override
	public int getCount() {
		int cnt = 0;
		// With the all row on and 3 cameras, the count is 4.
		if( hasAllRow ) cnt++;
		if( showOnlineOnly){
			cnt += CamManager.getInstance().getOnlineCount();
		}else{
			cnt += CamManager.getInstance().getCamCount();
		}
		return cnt;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the all row and returns null; later positions shift down by one, so
		// position 2 maps to camera 1.
		if( hasAllRow ) {
			if( position == 0 ) return null;
			position--;
		}
		if( showOnlineOnly ) {
			return CamManager.getInstance().getOnlineCamAt(position);
		}
		return CamManager.getInstance().getCamAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is never reused.
		View viewResult = LayoutInflater.from(context)
				.inflate(R.layout.lstitem_camsel, null);
		ImageView imgIcon = (ImageView) viewResult
				.findViewById(R.id.imgRecLogo);
		TextView lbShowText = (TextView) viewResult
				.findViewById(R.id.lbMoveDetLevel);
		CamDevice cam = (CamDevice)getItem(position);
		Bitmap image;
		if( cam != null) {
			lbShowText.setText(cam.getCamBean().getName()+"("+cam.getStatusText()+")");
			if(cam.isOnline())
			{
				lbShowText.setTextColor(context.getResources().getColor(R.color.clr_Blue));
			}else{
				lbShowText.setTextColor(context.getResources().getColor(R.color.clr_Black));
			}
			image= cam.getSnapshotBitmap();
			// Without a cached snapshot, the logo file for the UID is tried and, if it exists, set
			// as the device's snapshot path and loaded again.
			if(image==null){
				String sThFile=sdCardTool.getLogoPath(cam.getUid());
				if(SDCardTool.fileExists(sThFile)) {
					cam.setSnapshotPath(sThFile);
					image=cam.getSnapshotBitmap();
				}
			}
			if(image!=null) imgIcon.setImageBitmap(image);
		} else {
			lbShowText.setText(R.string.str_AllCam);
			imgIcon.setImageResource(R.drawable.img_cam_spl);
		}

		return viewResult;
	}
}
