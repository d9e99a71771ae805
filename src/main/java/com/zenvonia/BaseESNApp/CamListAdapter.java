/*
 * Supplies the rows of the camera list, each built from the device at that position in the shared
 * CamManager cams list, so getCount, getItem and every click handler read the same singleton list.
 * getView picks a builder from the device's type code. Each builder inflates a fresh row, fills in
 * the name, UID and status text, colours the status by online, connecting or offline state, and
 * wires the row's buttons. Each button click carries its row position as a view tag, looks the
 * device up again through getItem and forwards it to the public listener field. setLargeStyle
 * switches camera and light rows to the large layout, where camera rows get a 16:9 preview sized
 * to the screen width.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DisplayUtil;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class CamListAdapter extends BaseAdapter {

	private Context context = null;
	private CamListActivity activity = null;
	/**
	 * Receives edit, switch, logo and lamp clicks; while it is null, clicks do nothing, because
	 * every handler checks it first.
	 */
	public OnCamActionListener listener = null;
	/**
	 * Chooses between the compact and large layouts for camera and light rows only; sensor and
	 * switch rows always use their own fixed layouts.
	 */
	private boolean largeStyle = false;
    private SDCardTool sdCardTool;
    /**
     * Screen size in pixels, read once in the constructor; in this class only galleryWidth is
     * read, as the width of the large-style preview.
     */
    public int galleryWidth, galleryHeight;
    public CamListAdapter(Context context, CamListActivity act) {
		this.context = context;
		this.activity = act;
        sdCardTool = new SDCardTool(context);
        galleryWidth = DisplayUtil.getScreenWidth(this.context);
        galleryHeight = DisplayUtil.getScreenHeight(this.context);
	}

	public void setLargeStyle(boolean largestyle) {
		this.largeStyle = largestyle;
		// notifyDataSetChanged makes the list call getView again, so every visible row is rebuilt
		// in the new style.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		CamManager camMgr = CamManager.getInstance();
        // Reads the singleton list directly, so the row count always matches what getItem can
        // return.
        return camMgr.cams.size();
	}

	@Override
	public Object getItem(int arg0) {
		CamManager camMgr = CamManager.getInstance();
        // An out-of-range position returns null instead of throwing; getView passes that null to
        // buildCamItemView, and click handlers pass it to the listener.
        if (arg0 < camMgr.cams.size() && arg0>=0)
            return camMgr.cams.get(arg0);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the device, when the list
		// changes.
		return position;
	}

	View buildCamItemView(final CamDevice cam, int position,
			View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so each row starts
		// from the layout's defaults and keeps nothing from another device.
		View view = null;
		if (!largeStyle) {
			view = LayoutInflater.from(context).inflate(
					R.layout.lstitem_p2pcam, null);
		} else {
			view = LayoutInflater.from(context).inflate(
					R.layout.lstitem_p2pcam_largestyle, null);
		}
		final ImageView imgCamLogo = (ImageView) view
				.findViewById(R.id.imgRecLogo);
		final ImageView imgCamOpt = (ImageView) view
				.findViewById(R.id.btnCamEdit);
		final TextView lbCamName = (TextView) view
				.findViewById(R.id.lbMoveDetLevel);
		final TextView lbCamUID = (TextView) view.findViewById(R.id.lbRecFile);
		final TextView lbCamStatus = (TextView) view
				.findViewById(R.id.lbItemStatus);

		// The tags hold the row position so that the click handlers can find the device later
		// through getItem.
		imgCamOpt.setTag(position);
		imgCamLogo.setTag(position);

		if (largeStyle) {
			android.view.ViewGroup.LayoutParams lp = imgCamLogo
					.getLayoutParams();
            lp.width = galleryWidth;
            // Keeps a 16:9 preview: a 1080-pixel-wide screen gives 1080*9/16 = 607 pixels high
            // after integer division.
            lp.height = lp.width*9/16;
			imgCamLogo.setLayoutParams(lp);
		}

		// The lamp button is shown only for a non-null device that reports RGBW LED support or
		// passes isDeviceES90PIR, and never in the IMINICAM app type.
		if(AppCustomize.appType!= AppCustomize.CamType.ESNAPP_IMINICAM) {
            if (cam != null && (cam.videoParam.SupportLEDRGBW() || cam.devInfo.isDeviceES90PIR())) {
                ImageView imgCamState = (ImageView) view.findViewById(R.id.btnCamLamp);
                imgCamState.setVisibility(View.VISIBLE);
                imgCamState.setTag(position);
                imgCamState.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Looks the device up again at click time instead of using the captured
                        // cam, so the listener gets whatever device now sits at that position, or
                        // null.
                        int pos = (int) v.getTag();
                        CamDevice cam = (CamDevice) getItem(pos);
                        if (listener != null) {
                            listener.onLampClick(cam);
                        }
                    }
                });
            }
        }

		// With a null device the labels and logo keep their layout defaults, and the edit button
		// gets no click handler.
		if (cam != null) {
			// Set Info
			BeanCam beanCam = cam.getCamBean();
			lbCamName.setText(beanCam.getName());
			lbCamUID.setText(beanCam.getUID());
			lbCamStatus.setText(cam.getStatusText());

			if (largeStyle) {
				ImageView imgDADTState = (ImageView) view
						.findViewById(R.id.imgPlay);
				ImageView imgKeyState = (ImageView) view
						.findViewById(R.id.imgKeyStu);
				if (cam.isOnline()) {
                    // Only sleep-capable devices can be blocked: any wakeState other than 2 counts
                    // as asleep, and the status text is replaced with the sleep string.
                    boolean canOperate = true;
                    if(cam.devInfo.isSupportCamSleepMode()){
                        if(cam.wakeState!=2)
                            canOperate = false;
                    }
					if (cam.devInfo.isSupportCamSleepMode() && !canOperate) {
						imgKeyState.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.key_bind));
						lbCamStatus.setText(context.getString(R.string.str_Sleep));
                        // The HDMINICAM_PRO app type uses blue wherever the other types use green.
                        if(AppCustomize.appType!= AppCustomize.CamType.ESNAPP_HDMINICAM_PRO)
						    lbCamStatus.setTextColor(Color.GREEN);
                        else
                            lbCamStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
					} else {
						imgKeyState.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.key_used));
						lbCamStatus.setTextColor(context.getResources()
								.getColor(R.color.clr_Blue));
						imgCamOpt.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.btn_adv));
						imgDADTState.setVisibility(View.VISIBLE);
					}
				} else if (cam.isConnecting()) {
					imgKeyState.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.key_bind));
                    if(AppCustomize.appType!= AppCustomize.CamType.ESNAPP_HDMINICAM_PRO)
					    lbCamStatus.setTextColor(Color.GREEN);
                    else
                        lbCamStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
				} else {
					// Offline rows hide the play icon and turn the edit button into a refresh
					// icon.
					imgKeyState.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.key_exp));
					lbCamStatus.setTextColor(context.getResources().getColor(
							R.color.clr_Black));
					imgCamOpt.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.dev_list_refresh));
					imgDADTState.setVisibility(View.GONE);
				}
			} else {
                // Compact rows run the same sleep check but change only the status text and
                // colour, never any icons.
                boolean canOperate = true;
                if(cam.devInfo.isSupportCamSleepMode()){
                    if(cam.wakeState!=2)
                        canOperate = false;
                }
				if (cam.isOnline()) {
					if (cam.devInfo.isSupportCamSleepMode() && !canOperate) {
						lbCamStatus.setText(context.getString(R.string.str_Sleep));
                        if(AppCustomize.appType!= AppCustomize.CamType.ESNAPP_HDMINICAM_PRO)
                            lbCamStatus.setTextColor(Color.GREEN);
                        else
                            lbCamStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
					} else {
                        // An awake online device gets blue, or the theme green in HDMINICAM_PRO,
                        // which swaps the colours used for the sleep case.
                        if(AppCustomize.appType!= AppCustomize.CamType.ESNAPP_HDMINICAM_PRO)
                            lbCamStatus.setTextColor(context.getResources()
                                    .getColor(R.color.clr_Blue));
                        else
                            lbCamStatus.setTextColor(context.getResources()
                                    .getColor(R.color.clr_hdminipro_theme_green));
					}
				} else if (cam.isConnecting()) {
                    if(AppCustomize.appType!= AppCustomize.CamType.ESNAPP_HDMINICAM_PRO)
					    lbCamStatus.setTextColor(Color.GREEN);
                    else
                        lbCamStatus.setTextColor(context.getResources()
                                .getColor(R.color.clr_Blue));
				} else {
					lbCamStatus.setTextColor(context.getResources().getColor(
							R.color.clr_Black));
				}
			}

            // Falls back to a logo file stored under the device UID: if that file exists, it
            // becomes the snapshot path and the bitmap is read again; if neither gives a bitmap,
            // the layout's default image stays.
            Bitmap bmLogo = cam.getSnapshotBitmap();
            if(bmLogo==null) {
                String logoFile = sdCardTool.getLogoPath(cam.getUid());
                if (SDCardTool.fileExists(logoFile)){
                    cam.setSnapshotPath(logoFile);
                    bmLogo = cam.getSnapshotBitmap();
                }
            }
			if (bmLogo!=null) {
				imgCamLogo.setImageBitmap(bmLogo);
			}

			imgCamOpt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (int) v.getTag();
					CamDevice cam = (CamDevice) getItem(pos);
					if (listener != null) {
						listener.onEditClick(cam);
					}
				}
			});
		}

		return view;
	}
	
	View buildSensorItemView(final CamDevice cam, int position,
			View convertView, ViewGroup parent){
		// Sensor rows ignore largeStyle and always use the sensor layout.
		View view = LayoutInflater.from(context).inflate(R.layout.lstitem_sensor, null);
		final ImageView imgPIRLogo = (ImageView) view
				.findViewById(R.id.imgRecLogo);
		final ImageView imgPIRSwitch = (ImageView)view.findViewById(R.id.btnSwitch);
		final TextView lbPIRName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
		final TextView lbPIRUID = (TextView)view.findViewById(R.id.lbRecFile);
		final TextView lbPIRStatus = (TextView)view.findViewById(R.id.lbItemStatus);
		
		imgPIRSwitch.setTag(position);
		imgPIRLogo.setTag(position);
		// Both drawable ids are chosen in the branches below and applied once at the end, so every
		// branch must set both.
		int pirLogo = 0, pirSwitch = 0;
		
		if(cam!=null){
			BeanCam beanCam = cam.getCamBean();
			lbPIRName.setText(beanCam.getName());
			lbPIRUID.setText(beanCam.getUID());
			lbPIRStatus.setText(cam.getStatusText());
			
			if (cam.isOnline()) {
				imgPIRSwitch.setEnabled(true);
				// Online: the switch icon follows isSwitchOn, and an alarming device gets the
				// alarm logo with red status text.
				pirSwitch = cam.isSwitchOn()?R.drawable.sel_on:R.drawable.sel_off;
				if(cam.isAlarming()){
					pirLogo = R.drawable.pir_alarm;
					lbPIRStatus.setTextColor(context.getResources().getColor(R.color.clr_Red));
				}else{
					pirLogo = R.drawable.pir_normal;
					lbPIRStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
				}
			} else if (cam.isConnecting()) {
				// Connecting and offline rows show the same off switch and offline logo and differ
				// only in status colour.
				lbPIRStatus.setTextColor(Color.GREEN);
				pirSwitch = R.drawable.sel_off;
				pirLogo = R.drawable.pir_offline;
			} else {
				lbPIRStatus.setTextColor(context.getResources().getColor(
						R.color.clr_Black));
				pirSwitch = R.drawable.sel_off;
				pirLogo = R.drawable.pir_offline;
			}
			
			imgPIRSwitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (int)v.getTag();
					CamDevice cam = (CamDevice)getItem(pos);
					if(listener!=null){
						listener.onSwitchClick(cam);
					}
				}
			});
			
			imgPIRLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (int)v.getTag();
					CamDevice cam = (CamDevice)getItem(pos);
					if(listener!=null){
						listener.onLogoClick(cam);
					}
				}
			});
			
		}else{
			// A null device gets a disabled switch and no click handlers.
			imgPIRSwitch.setEnabled(false);
			pirSwitch = R.drawable.sel_off;
			pirLogo = R.drawable.pir_offline;
		}
		
		imgPIRSwitch.setImageResource(pirSwitch);
		imgPIRLogo.setImageResource(pirLogo);
		
		return view;
	}
	
	View buildSwitchItemView(final CamDevice cam, int position,
			View convertView, ViewGroup parent){
		// Switch rows always use the compact camera layout, whatever largeStyle is.
		View view = LayoutInflater.from(context).inflate(
				R.layout.lstitem_p2pcam, null);
		
		final ImageView imgSWLogo = (ImageView) view
				.findViewById(R.id.imgRecLogo);
		final ImageView imgSWOpt = (ImageView)view.findViewById(R.id.btnCamEdit);
		final TextView lbSWName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
		final TextView lbSWUID = (TextView)view.findViewById(R.id.lbRecFile);
		final TextView lbSWStatus = (TextView)view.findViewById(R.id.lbItemStatus);
		
		imgSWOpt.setTag(position);
		imgSWLogo.setTag(position);
		
		int swLogo = 0;
		
		if (cam != null) {
			// Set Info
			BeanCam beanCam = cam.getCamBean();
			lbSWName.setText(beanCam.getName());
			lbSWUID.setText(beanCam.getUID());
			lbSWStatus.setText(cam.getStatusText());
			
			if (cam.isOnline()) {
				// The on/off look comes from IRLED_Opened: any nonzero value shows the on icon
				// with green status text.
				if(cam.videoParam.IRLED_Opened!=0){
					swLogo = R.drawable.swh_on;
					lbSWStatus.setTextColor(Color.GREEN);
				}else{
					swLogo = R.drawable.swh_off;
					lbSWStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
				}
			}else{
				lbSWStatus.setTextColor(context.getResources().getColor(
						R.color.clr_Black));
				swLogo = R.drawable.swh_offline;
			}
			
			imgSWOpt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (int) v.getTag();
					CamDevice cam = (CamDevice) getItem(pos);
					if (listener != null) {
						listener.onEditClick(cam);
					}
				}
			});
			
			imgSWLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (int)v.getTag();
					CamDevice cam = (CamDevice)getItem(pos);
					if(listener!=null){
						listener.onLogoClick(cam);
					}
				}
			});
			
		}else{
			swLogo = R.drawable.swh_offline;
		}
		
		imgSWLogo.setImageResource(swLogo);
		
		
		return view;
	}
	
	/**
	 * Light rows follow largeStyle for the layout but, unlike camera rows, leave the preview size
	 * alone.
	 */
	View buildLightItemView(final CamDevice cam, int position,
			View convertView, ViewGroup parent){
		View view = null;
		if (!largeStyle) {
			view = LayoutInflater.from(context).inflate(
					R.layout.lstitem_p2pcam, null);
		} else {
			view = LayoutInflater.from(context).inflate(
					R.layout.lstitem_p2pcam_largestyle, null);
		}
		final ImageView imgCamLogo = (ImageView) view
				.findViewById(R.id.imgRecLogo);
		final ImageView imgCamOpt = (ImageView)view.findViewById(R.id.btnCamEdit);
		final TextView lbCamName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
		final TextView lbCamUID = (TextView)view.findViewById(R.id.lbRecFile);
		final TextView lbCamStatus = (TextView)view.findViewById(R.id.lbItemStatus);
		
		imgCamOpt.setTag(position);
		imgCamLogo.setTag(position);
		
		int swLogo = 0;
		
		if (cam != null) {
			// Set Info
			BeanCam beanCam = cam.getCamBean();
			lbCamName.setText(beanCam.getName());
			lbCamUID.setText(beanCam.getUID());
			lbCamStatus.setText(cam.getStatusText());
			
			if (cam.isOnline()) {
				// Uses the same IRLED_Opened test as switch rows, with the light icons.
				if(cam.videoParam.IRLED_Opened!=0){
					swLogo = R.drawable.light_on;
					lbCamStatus.setTextColor(Color.GREEN);
				}else{
					swLogo = R.drawable.light_off;
					lbCamStatus.setTextColor(context.getResources().getColor(R.color.clr_Blue));
				}
			}else{
				lbCamStatus.setTextColor(context.getResources().getColor(
						R.color.clr_Black));
				swLogo = R.drawable.light_offline;
			}
			
			imgCamOpt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (int) v.getTag();
					CamDevice cam = (CamDevice) getItem(pos);
					if (listener != null) {
						listener.onEditClick(cam);
					}
				}
			});
			
            imgCamLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (int)v.getTag();
					CamDevice cam = (CamDevice)getItem(pos);
					if(listener!=null){
						listener.onLogoClick(cam);
					}
				}
			});
			
		}else{
			swLogo = R.drawable.light_offline;
		}
		
		imgCamLogo.setImageResource(swLogo);
		
		
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Type codes 2, 4 and 5 go to the sensor, switch and light builders; any other code, and a
		// null device, fall through to the camera builder.
		CamDevice camdev = (CamDevice) getItem(position);
		if(camdev!=null){
			switch(camdev.getDeviceType()){
			case 2:
				return buildSensorItemView(camdev, position, convertView, parent);		
			case 4:
				return buildSwitchItemView(camdev, position, convertView, parent);
			case 5:
				return buildLightItemView(camdev, position, convertView, parent);
			default:
			}
		}
		return buildCamItemView(camdev, position, convertView, parent);
	}

	/**
	 * Every callback returns a boolean, but the adapter ignores the result.
	 */
	public interface OnCamActionListener {
		public boolean onEditClick(CamDevice cam);

		public boolean onSwitchClick(CamDevice cam);

		public boolean onLogoClick(CamDevice cam);

        public boolean onLampClick(CamDevice cam);
	}

}
