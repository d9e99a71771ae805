/*
 * Screen for managing the 433M sensors paired with one camera. It lists them, adds a sensor by
 * name, and renames or deletes one through a tap menu; each change is sent to the device and
 * followed by a fresh 433M configuration request. Device events reach onDeviceEvent, which posts
 * message 1 so the UI thread re-reads the sensor list, redraws it and updates the add button.
 * While the configuration reports learning in progress, message 2 re-requests the configuration
 * once a second, and a flag keeps at most one such poll queued. The camera arrives as a serialized
 * BeanCam extra and is matched to a live CamDevice by ID.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PData433MSensor;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfg433MActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so other code can forward device events to the
	 * live screen.
	 */
	static CamCfg433MActivity instance = null;
	
	private RelativeLayout  titleLayout;
    private BeanCam cam = null;
    private CamDevice device = null;
    
    protected SensorListAdapter sensorAdapter;
    protected ListView sensorList = null;
    private ImageButton addButton = null;
    private Button helpButton = null;
    
    /**
     * Index 0 is edit and index 1 is delete, matching the which values handled in showSensorMenu.
     */
    String [] actionLabels;
    /**
     * True while a learn poll message is queued, so scheduleLearnPoll never queues a second one.
     */
    boolean refreshScheduled = false;
    private Handler handler = new Handler() {
    	@Override
            public void handleMessage(Message msg) {
            	switch(msg.what){
            	case 1:
            		// Message 1 re-reads the device's sensor list before redrawing, then updates
            		// the add button, which may also start the learn poll.
            		if(device != null){
	    	        	device.update433MSensorList();
            		}
	    	        sensorAdapter.notifyDataSetChanged();
	    	        refreshAddButton();
            		break;
            	case 2:
            		// Message 2 clears the flag before rescheduling, so scheduleLearnPoll can
            		// queue the next poll while learning continues.
            		refreshScheduled = false;
            		device.request433MConfig();
            		if(device.cfg433M.isLearnRuning()){
            			scheduleLearnPoll();
            		}
            		break;
            	}
            }
    };
    
    public static CamCfg433MActivity getInstance() {
    	return instance;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg433_m);
        
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An ID of 0 leaves device null, so the adapter gets no device and the add button does
        // nothing.
        if(cam.getID() != 0){
        	device = CamManager.getInstance().findCamById(cam.getID());
        }
        
        actionLabels = new String[2];
        actionLabels[0] = getString(R.string.str_edit);
        actionLabels[1] = getString(R.string.str_delete);
        sensorAdapter = new SensorListAdapter(getApplicationContext(), device);
        setupViews();
        instance = this;
    }

    @Override
    protected void onDestroy() {
    	instance = null;
        super.onDestroy();
    }

    void setupViews() {
    	titleLayout = (RelativeLayout) findViewById(R.id.layTitle);
		if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
			titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
		}

    	addButton = (ImageButton) findViewById(R.id.btnAdd);
    	helpButton = (Button) findViewById(R.id.btnHelp);
    	addButton.setOnClickListener(this);
    	helpButton.setVisibility(View.GONE);
    	
        sensorList = (ListView) findViewById(R.id.lstSensors);
        sensorList.setAdapter(sensorAdapter);
        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSensorClicked(position);
			}
		});
        
        // The cached list is shown at once while the configuration request goes to the device.
        if(device != null){
        	device.update433MSensorList();
        	device.request433MConfig();
        	sensorAdapter.notifyDataSetChanged();
        }
    }

	@Override
	public void onClick(View view) {
		if(view == addButton){
			if(device != null){
				// Adding to an offline device shows the failure with the device state and closes
				// the screen.
				if(!device.isOnline()){
					showToast(String.format("%s\n%s: %s",
							getResources().getString(R.string.str_SaveFail),
							getResources().getString(R.string.str_DevState),
							device.getStatusText()
							));
					CamCfg433MActivity.this.finish();
				}else{
					showAddDialog();
				}
			}
		}
	}
	
	void showToast(String mesage) {
        Toast.makeText(this, mesage, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Queues one poll a second ahead, only while learning runs and no poll is already pending.
	 */
	void scheduleLearnPoll() {
		if(device.cfg433M.isLearnRuning() && !refreshScheduled){
			Message msg = Message.obtain();
			msg.what = 2;
			handler.sendMessageDelayed(msg, 1000);
			refreshScheduled = true;
		}
	}
	
	boolean	refreshAddButton() {
		boolean canAdd = false;
		scheduleLearnPoll();
		// Hides the add button once the sensor count reaches the configured maximum, and returns
		// whether another sensor fits. With MaxCount 8, eight sensors hide the button and seven
		// keep it.
		if(device.sensorList.size() >= device.cfg433M.MaxCount){
			addButton.setVisibility(View.GONE);
		}else{
			addButton.setVisibility(View.VISIBLE);
			canAdd = true;
		}
		return canAdd;
	}
	
	EditText nameInput;
    public void showAddDialog(){
    	// Capacity is checked again from current data before the name dialog opens.
    	if(refreshAddButton()){
	    	AlertDialog.Builder dialog;
	    	dialog = new AlertDialog.Builder(this);
	    	dialog.setTitle( getResources().getString(R.string.str_sensor_name));
	        nameInput=new EditText(this); 
	        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
	        dialog.setView(nameInput);
	    	dialog.setNegativeButton(getResources().getString(R.string.str_Cancel), null);
	    	dialog.setPositiveButton(getResources().getString(R.string.str_OK), 
	    		new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface arg0, int arg1){
	    			addSensor(nameInput.getText().toString().trim());
	    		}
	    	});
	    	dialog.show();  
    	}
    }
    
    void addSensor(String sensorName){
    	if(device != null){
			if(!device.isOnline()){
				showToast(String.format("%s\n%s: %s", 
						getResources().getString(R.string.str_SaveFail), 
						getResources().getString(R.string.str_DevState), 
						device.getStatusText()
						));
				CamCfg433MActivity.this.finish();
			}else{
	    		// The add command is followed by a configuration request so the device reports its
	    		// updated state.
	    		device.add433MSensor(sensorName);
	        	device.request433MConfig();
			}
    	}
    }
    
    boolean	renameSensor(String sensorName, int index){
    	boolean sent = false;
    	// Empty names are ignored. Returns true only when the rename was sent to an online device;
    	// an offline device shows its status and, unlike adding, keeps the screen open.
    	if(sensorName.length() >= 1) {
			if(!device.isOnline()){
				showToast(device.getStatusText());
			}else{
				device.rename433MSensor(sensorName, index);
		        device.request433MConfig();
		        sent = true;
			}
        }
		return sent;
    }
    
	public void onSensorClicked(int index) {
		P2PData433MSensor sensor = (P2PData433MSensor)sensorAdapter.getItem(index);
        if(sensor != null){
        	showSensorMenu(sensor, index);
        }
	}
	
	/**
	 * Holds the sensor the open menu acts on, since the dialog callbacks run after this method
	 * returns.
	 */
	P2PData433MSensor selectedSensor = null;
	void showSensorMenu(P2PData433MSensor sensor, int index) {
		if(device != null){
			selectedSensor = sensor;
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(sensor.Name);
			build.setItems(actionLabels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						if(selectedSensor != null){
			    	    	AlertDialog.Builder dialog1;
			    	    	dialog1 = new AlertDialog.Builder(CamCfg433MActivity.this);
			    	    	dialog1.setTitle( getResources().getString(R.string.str_sensor_name));
			    	        nameInput=new EditText(CamCfg433MActivity.this); 
			    	        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
			    	        nameInput.setText(selectedSensor.Name);
			    	        dialog1.setView(nameInput);
			    	        dialog1.setNegativeButton(getResources().getString(R.string.str_Cancel), null);
			    	        dialog1.setPositiveButton(getResources().getString(R.string.str_OK), 
			    	        	new DialogInterface.OnClickListener(){
			    	        	@Override
			    	        	public void onClick(DialogInterface arg0, int arg1) {
			    	        		// The local name only changes after the rename was sent, so a
			    	        		// failed send leaves the list unchanged.
			    	        		if(renameSensor(nameInput.getText().toString().trim(), selectedSensor.StoreIndex)){
			    	        			selectedSensor.Name = nameInput.getText().toString().trim();
			    	        		}
			    	        	}
			    	        });
			    	        dialog1.show();  
						}
						break;
					case 1:
						if(selectedSensor != null){
							// The sensor is removed on the device, then the adapter refreshes and
							// the configuration is requested again.
							device.delete433MSensor(selectedSensor);
							sensorAdapter.refresh();
				        	device.request433MConfig();
						}
						break;
					}
				}
			});
			build.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			build.show();
		}
	}
	
    public void onDeviceEvent(long userObj) {
    	// Events from other devices are ignored. Matching ones are posted to the handler so the
    	// list work runs on the UI thread.
    	if (device != null && userObj == device.getHandle()
    			) {
    		Message msg = Message.obtain();
    		msg.what = 1;
    		handler.sendMessage(msg);
    	}
    }
}
