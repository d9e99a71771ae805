/*
 * Manages the 433M sensors paired with one camera. The list comes from the camera's CamDevice
 * through Sensor433MAdapter. Adding or deleting a sensor sends the command and then asks the
 * device for a fresh list. Change notifications for this camera and learn-mode polling are posted
 * to CamCfg433MHandler. The add button shows only while the camera has fewer sensors than
 * sensorCfg.MaxCount, and showAddDialog checks this again before opening.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PData433MSensor;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfg433MActivity extends Activity implements View.OnClickListener
{
    /**
     * Set at the end of onCreate and cleared in onDestroy.
     */
    static CamCfg433MActivity instance = null;
    public static CamCfg433MActivity getInstance(){return instance;}

    protected ListView sensorList = null;
    private ImageButton addButton = null;

    private Button helpButton = null;
    protected Sensor433MAdapter sensorAdapter;
    private BeanCam cam = null;
    CamDevice camControl = null;
    /**
     * Guards scheduleLearnPoll so that only one delayed learn poll is queued at a time.
     */
    boolean learnPending = false;

    private Handler handler = new CamCfg433MHandler(this);

    /**
     * The sensor whose menu is open; the dialog callback reads it after showSensorMenu has
     * returned.
     */
    P2PData433MSensor selectedSensor = null;
    String[] options;

    /**
     * Only changes for the camera shown here are forwarded to the handler, as message 1.
     */
    public void onSensorChanged(int camID)
    {
        if(camControl != null && camID == camControl.getCamID())
        {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    public void onSensorClick(int position)
    {
        P2PData433MSensor sensor = (P2PData433MSensor)sensorAdapter.getItem(position);
        if(sensor != null)
            showSensorMenu(sensor, position);
    }

    /**
     * Does nothing when there is no camera control. Menu entry 0 only shows a toast, and any other
     * entry deletes the sensor by name.
     */
    void showSensorMenu(P2PData433MSensor sensor, int position)
    {
        if(camControl != null)
        {
            selectedSensor = sensor;
            AlertDialog.Builder devDialog = new AlertDialog.Builder(CamCfg433MActivity.this);
            devDialog.setTitle(sensor.Name);
            devDialog.setItems(options, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(which == 0)
                    {
                        //编辑名称
                        Toast.makeText(CamCfg433MActivity.this, "Nowimp", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        deleteSensor(selectedSensor.Name);
                    }
                }
            });
            devDialog.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {}
            });
            devDialog.show();

        }

    }

    //toast提示信息
    void showToast(String msg)
    {
        Toast.makeText(CamCfg433MActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false for an empty name, or for an offline camera, where it shows the camera's
     * status text. Otherwise it sends the add command, refreshes the list and returns true
     * whatever add433MSensor reports.
     */
    boolean addSensor(String sensorName, int hPass)
    {
        if(sensorName.length() < 1)
            return false;
        if(!camControl.isOnline())
        {
            showToast(camControl.getStatusText());
            return false;
        }

        //AddSensor
        camControl.add433MSensor(sensorName, hPass);
        camControl.refresh433MSensors();
        return true;
    }

    //添加按钮单击事件
    EditText nameEdit;
    public void showAddDialog()
    {
        // Returns early, with no dialog, when there is no camera control or the sensor limit is
        // reached.
        if(!checkCapacity())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(CamCfg433MActivity.this);
        builder.setTitle(getResources().getString(R.string.str_sensor_name));
        nameEdit = new EditText(CamCfg433MActivity.this);
        // 1 is InputType.TYPE_CLASS_TEXT, for plain text entry.
        nameEdit.setInputType(1);
        builder.setView(nameEdit);
        builder.setNegativeButton(getResources().getString(R.string.str_Cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String sensName = nameEdit.getText().toString();
                if (sensName.length() < 1)
                {
                    showToast(getString(R.string.stralm_sensorname_err));
                    return;
                }
                // Sensors added from this dialog always use 1 as hPass.
                addSensor(sensName, 1);
            }
        });
        builder.show();
    }

    //绑定界面视图对象
    void bindViews()
    {
        addButton = (ImageButton)findViewById(R.id.btnAdd);
        helpButton = (Button)findViewById(R.id.btnHelp);
        addButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        //设备列表
        sensorList = (ListView)findViewById(R.id.lstSensors);
        sensorList.setAdapter(sensorAdapter);
        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                onSensorClick(position);
            }
        });
        if(camControl != null)
        {
            // The cached sensors are cleared before a fresh list is requested from the device.
            camControl.clear433MSensors();
            camControl.refresh433MSensors();
            sensorAdapter.notifyDataSetChanged();
        }
    }

    void deleteSensor(String name)
    {
        camControl.delete433MSensor(name);
        camControl.refresh433MSensors();
    }

    /**
     * Queues message 2 one second ahead while the device is in learn mode. learnPending stops a
     * second message from being queued while one is still pending.
     */
    void scheduleLearnPoll()
    {
        if(camControl.sensorCfg.isLearnRuning())
        {
            if(!learnPending)
            {
                Message msg = Message.obtain();
                msg.what = 2;
                handler.sendMessageDelayed(msg, 1000);
                learnPending = true;
            }
        }
    }

    /**
     * Schedules a learn poll first, then shows the add button only while the sensor count is below
     * sensorCfg.MaxCount. For example, with MaxCount 8 and 8 sensors the button is hidden and
     * false is returned.
     */
    boolean checkCapacity()
    {
        boolean canadd = false;
        if(camControl == null)
            return canadd;
        scheduleLearnPoll();
        if(camControl.sensors.size() >= camControl.sensorCfg.MaxCount)
            addButton.setVisibility(View.GONE);
        else
        {
            addButton.setVisibility(View.VISIBLE);
            canadd = true;
        }
        return canadd;
    }

    @Override
    public void onClick(View v)
    {
        if(v == addButton)
            showAddDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg433_m);

        //从上层传递过来的设备信息
        cam = (BeanCam)CamCfg433MActivity.this.getIntent().getSerializableExtra("cam");

        //生成当前设备控制类
        if(cam.getID() != 0)
        {
            // camControl stays null for camera ID 0, which disables the menu, the capacity check
            // and the refresh.
            CamManager service = CamManager.getInstance();
            camControl = service.getCamById(cam.getID());
        }
        options = new String[2];
        options[0] = getString(R.string.str_edit);
        options[1] = getString(R.string.str_delete);
        // The adapter reads sensors from camControl, and it must exist before bindViews attaches
        // it to the list.
        sensorAdapter = new Sensor433MAdapter(getApplicationContext(), camControl);
        bindViews();

        instance = this;
    }

    @Override
    protected void onDestroy()
    {
        instance = null;
        super.onDestroy();
    }

}
