/*
 * Lists alarm records from AlarmRecDb for one camera, or for all cameras when camId is 0, through
 * a cursor shown by AlarmRecAdapter. A camera picker dialog changes camId and reloads the list. A
 * long press offers to delete one record, or all records of that camera at that alarm time. The
 * cursor stays open while the list shows it and is closed before each new query and in onDestroy.
 * The back key goes to MainActivity when one exists.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.AlarmRecDb;

public class CamAlarmView extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, CamSelectListener
{
    private ListView listView = null;
    private TextView camLabel = null;

    private ImageButton searchButton;

    private CamSelectDialog searchDialog = new CamSelectDialog();

    AlarmRecAdapter adapter;

    /**
     * 0 means all cameras. onCamSelected sets the value, and refreshList updates the label to
     * match it.
     */
    private int camId = 0;
    private Cursor cursor = null;	//当前设备下的告警记录列表

    private AlarmViewHandler handler;

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null until the
     * handler and the adapter exist.
     */
    private static CamAlarmView instance = null;		//单例引用
    public static CamAlarmView getInstance() { return instance; }
    @Override
    public void onSearchStart() {}

    @Override
    public void onSearchEnd() {}

    @Override
    public void onSearchReset() {}

    @Override
    public void onCamSelected(int id, String name)
    {
        // Negative IDs leave the current filter unchanged.
        if(id >= 0)
        {
            camId = id;
            refreshList();
        }
    }

    void bindViews()
    {
        searchButton = (ImageButton)findViewById(R.id.btnReSeh);
        searchButton.setOnClickListener(this);
        listView = (ListView)findViewById(R.id.lstFun);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        camLabel = (TextView)findViewById(R.id.lbSehCamera);
    }

    /**
     * Posts message 1 to the AlarmViewHandler rather than touching views directly; the handler
     * only exists after onCreate has run.
     */
    public void notifyRefresh()
    {
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    void closeCursor()
    {
        if(cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }

    void queryAlarms()
    {
        // The previous cursor is closed before the new query replaces it, so at most one cursor is
        // open at a time.
        closeCursor();
        cursor = AlarmRecDb.getInstance(this).queryAlarmRecs(-1, camId);
    }

    public void refreshList()
    {
        queryAlarms();
        adapter.setCursor(cursor);
        adapter.notifyDataSetChanged();

        // A camera that CamManager no longer knows is shown by its number.
        if(camId == 0)
            camLabel.setText(R.string.str_AllCam);
        else
        {
            CamDevice dev = CamManager.getInstance().getCamById(camId);
            if(dev != null)
                camLabel.setText(dev.getName());
            else
                camLabel.setText("Unknow cam "+camId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_alarm_view);

        handler = new AlarmViewHandler(this);
        adapter = new AlarmRecAdapter(this);
        bindViews();
        refreshList();

        instance = this;
    }

    @Override
    protected void onDestroy()
    {
        instance = null;
        closeCursor();
        super.onDestroy();
    }

    /**
     * Holds the long-pressed record for the dialog callback, which runs after onItemLongClick has
     * returned.
     */
    BeanAlamRec selectedRec= null;	//当前选择的告警记录项目
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        boolean ret = false;
        selectedRec = (BeanAlamRec)adapter.getItem(position);
        if(selectedRec != null)
        {
            ret = true;
            String[] menu = {getResources().getString(R.string.str_DelAlarmRec),
                    getResources().getString(R.string.str_delAll)};
            AlertDialog.Builder devDialog = new AlertDialog.Builder(CamAlarmView.this);
            devDialog.setTitle(selectedRec.getAlmTime());
            devDialog.setItems(menu, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlarmRecDb recLib = AlarmRecDb.getInstance(CamAlarmView.this);
                    // Menu index 0 deletes the single record, and index 1 deletes all records of
                    // the same camera at the same alarm time; the list is reloaded after each
                    // delete.
                    if(which == 0)
                    {
                        //删除无数据的记录次数
                        if(selectedRec.getMotionCount() == 0 && selectedRec.getAudioCount() == 0)
                        {
                            // A single record is deleted only when both its motion count and its
                            // audio count are 0; otherwise this choice does nothing.
                            recLib.deleteAlarmRec(selectedRec.getID(), selectedRec.getCamID());
                            refreshList();
                        }
                    }
                    else if(which == 1)
                    {
                        //删除选择告警记录时间段全部记录次数
                        recLib.deleteAlarmRecs(-1, selectedRec.getCamID(), selectedRec.getAlmTime());
                        refreshList();
                    }
                }
            });
            devDialog.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            devDialog.show();

        }
        // true consumes the long press, but only when a record was found at that position.
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        try
        {
            super.onConfigurationChanged(config);
        }
        catch(Exception error)
        {}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        // Back is handled by MainActivity when it exists; otherwise the default handling applies.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            MainActivity main = MainActivity.getInstance();
            if(main != null)
            {
                main.handleBackKey();
                ret = true;
            }
            else
                ret = super.onKeyDown(keyCode, event);
        }
        else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public void onClick(View v)
    {
        // Opens the camera picker with an all-cameras entry; the choice arrives in onCamSelected.
        if(v == searchButton)
            searchDialog.show(getResources().getString(R.string.str_Cam),
                    getResources().getString(R.string.str_AllCam), this, this, false);
    }
}
