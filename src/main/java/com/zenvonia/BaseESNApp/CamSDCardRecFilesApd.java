/*
 * Feeds a list view with the recording files held in a camera's SD-card record list, and passes
 * deletions and refreshes on to that camera. Every count and item comes from camera.sdRecFileList,
 * so with no camera set the list is empty.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataRecFileItem;

public class CamSDCardRecFilesApd extends BaseAdapter {
	private Context context = null;
	public CamDevice camera = null;
	
	public CamSDCardRecFilesApd(Context c)
	{ context = c; }

	public void setCamera(CamDevice camera)
	{ this.camera = camera; }
	
	/**
	 * With all true, the search, file list and selection are cleared first; a refresh follows
	 * whenever a camera is set.
	 */
	public void resetSelection(boolean all)
	{
		if(camera!=null&&all)
		{
			camera.resetRecSearch();
			camera.clearRecFiles();
			camera.clearRecSelection();
		}
		
		if(camera!=null)
			camera.refreshRecFiles();
	}
	public long getTotalSize()
	{	return camera==null?0: camera.sdRecFileList.size(); }
	
	public void deleteRecord(String SDRecNamePath)
	{
		if(camera!=null)
		{
			camera.deleteRecFile(SDRecNamePath);
			this.notifyDataSetChanged();
		}
	}
	/**
	 * Looks up the item at index and deletes it on the camera by its path.
	 */
	public void deleteItem(int index)
	{
		P2PDataRecFileItem rItem;
		rItem = (P2PDataRecFileItem) getItem(index);
		if (rItem != null)
			deleteRecord(rItem.NamePath);
	}

	@Override
	public int getCount() {
		return camera==null?0:camera.sdRecFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return camera==null?null:camera.sdRecFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String str;
		// A new row is inflated on each call; convertView is not reused.
		View tView = LayoutInflater.from(context).inflate(R.layout.lstitem_rec, null);

		ImageView pic = (ImageView) tView.findViewById(R.id.imgRecLogo);
		TextView tt = (TextView) tView.findViewById(R.id.lbMoveDetLevel);
		TextView txtRecDate = (TextView) tView.findViewById(R.id.lbRecFile);
		TextView status = (TextView) tView.findViewById(R.id.lbItemStatus);
		ProgressBar prg = (ProgressBar) tView.findViewById(R.id.prgDownload);
			prg.setVisibility(View.GONE);
		
		P2PDataRecFileItem rItem;
		rItem = (P2PDataRecFileItem) getItem(position);
		if(rItem!=null)
		{
			// Size divided by 1024 to two decimals, so a Size of 3072 gives ", 3.00MB".
			str = String.format(", %.2fMB", rItem.Size/(float)(1024));
			tt.setText(camera.getName());
			txtRecDate.setText(rItem.NamePath);
			status.setText(str);
		}
		
		return tView;
	}

}
