/*
 * Lists the schedules of one type for one camera and lets the user add one, which opens
 * DevSchItemActivity, or delete one. A one-second daemon timer posts message 2 so the main-thread
 * handler redraws once the device reports an updated list. A delete is sent at once, then resent
 * every 3 s through message 3 while a cancelable progress dialog is up, until the device answers,
 * goes offline or the retry count runs out. A device event arrives through onDeviceEvent as
 * message 1, which reloads the list and ends any wait. The static instance lets other classes
 * reach the activity between onCreate and onDestroy.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataSchInfor;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.bean.BeanCam;

import java.util.Timer;
import java.util.TimerTask;

public class PulgSchActivity extends Activity implements View.OnClickListener{

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null while no
     * schedule screen exists.
     */
    static PulgSchActivity instance = null;

    private ListView listView = null;
    private TextView titleView;
    private BeanCam beanCam = null;
    private CamDevice camDevice = null;
    private ImageButton addButton;
    /**
     * Overridden by the "rgbclr" extra when present and passed on to the add screen.
     */
    private int rgbcolor = 0x00FFFFFF;
    /**
     * Chooses which schedule list is requested, loaded, saved and deleted; the clock type also
     * changes the title.
     */
    private int schtype = 0;
    private ScheduleListAdapter adapter;
    private Timer m_Timer;
    String[] chMenu;
    String[] singleMenu;
    /**
     * Set by markCancelled so that a poll already queued as message 3 does nothing;
     * startWaitDialog clears it.
     */
    private boolean closing = false;
    /**
     * A value above zero means a delete is waiting for its reply; refreshList then takes any
     * reload as that reply.
     */
    private int deleteRetries = 0;
    private ProgressDialog waitDialog = null;
    /**
     * Holds the item being deleted so that each poll can resend the same command.
     */
    P2PDataSchItem delItm = null;
    int    delIdx = 0;

    public static PulgSchActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pulg_sch);

        schtype = getIntent().getIntExtra("schType", schtype);

        beanCam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An id of 0 leaves camDevice null, which turns off adding, the item menu and deleting.
        if ( beanCam.getID() != 0)
            camDevice = CamManager.getInstance().findCamById(beanCam.getID());

        // Read as a serializable Integer so that a missing extra gives null and the default color
        // stays.
        Integer iclr = (Integer) getIntent().getSerializableExtra("rgbclr");
        if(iclr != null)
            rgbcolor = iclr.intValue();

        chMenu = new String[]{getString(R.string.str_edit),
                getString(R.string.str_delete)
        };

        singleMenu = new String[]{
                getString(R.string.str_delete)
        };

        // Built before initViews because initViews binds it to the list view.
        adapter = new ScheduleListAdapter(getApplicationContext(), camDevice, schtype);

        initViews();

        // The TimerTask runs on the timer's own thread, so it only posts message 2 and the handler
        // does the redraw on the main thread; the true flag makes it a daemon timer.
        if ( m_Timer == null ){
            m_Timer = new Timer(true);
            try {
                m_Timer.schedule(m_task, 1000, 1000);
                Log.d("SCHITM", "m_Timer.schedule");
            }catch (Exception e){
            }
        }
        instance = this;
    }

    void initViews(){

        addButton = (ImageButton)findViewById(R.id.btnAdd);
        titleView = (TextView)findViewById(R.id.lbTitle);
        listView = (ListView)findViewById(R.id.lstSch);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onScheduleItemClick(position);
            }
        });

        addButton.setOnClickListener(this);

        if ( beanCam != null) {
            if ( schtype == P2PDataSchInfor.P2PDEV_SCH_CLOCK )
                titleView.setText(String.format("%s[%s]", getString(R.string.str_fun_AlarmClock), beanCam.getName() ));
            else
                titleView.setText(String.format("%s[%s]", getString(R.string.str_DevSch), beanCam.getName()));
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        // Cancelling here stops the one-second ticks from reaching a destroyed activity.
        if ( m_Timer != null ) {
            m_Timer.cancel();
            m_Timer = null;
        }
        Log.d("SCHITM", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart() {

        super.onStart();
        if ( camDevice != null ){
            // Asks the device for fresh schedules and loads the current list at once; the answer
            // is picked up later by refreshIfReady or by a device event.
            camDevice.requestSchedules(schtype);
            camDevice.loadSchedules(schtype);
            adapter.notifyChanged();
        }
        Log.d("SCHITM", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing the wait dialog here also sets deleteRetries to 0, so a later reload is not
        // taken as a delete reply.
        dismissWaitDialog();
        Log.d("SCHITM", "onStop");
    }

    @Override
    public void onClick(View v) {
        if ( camDevice != null ) {
            if ( v == addButton )
                openAddSchedule();
        }
    }

    /**
     * Reached from message 1 and from a result of the edit screen; while a delete is pending, this
     * reload counts as the device's answer and markCancelled ends the wait.
     */
    void refreshList(){
        if ( camDevice != null )
            camDevice.loadSchedules(schtype);
        adapter.notifyChanged();
        if ( deleteRetries > 0)
            markCancelled();
    }

    public void openAddSchedule(){

        Intent intent = new Intent(this,DevSchItemActivity.class);
        intent.putExtra("cam", camDevice.getCamBean());
        intent.putExtra("rgbclr", rgbcolor);
        // An index of -1 asks the edit screen for a new item; request code 1 with result code 1
        // later triggers refreshList.
        intent.putExtra("idx", -1);
        intent.putExtra("schType", schtype);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1) {
            refreshList();
        }
    }

    /**
     * Keeps the tapped position for the menu handler, which runs after showItemMenu has returned.
     */
    int selidx = -1;

    public void onScheduleItemClick(int itemIdx){

        P2PDataSchItem schitm = (P2PDataSchItem)adapter.getItem(itemIdx);
        if ( schitm != null )
            showItemMenu(schitm, itemIdx);
    }

    void showItemMenu(P2PDataSchItem schitm, int itemIdx){

        if ( camDevice != null ){
            selidx = itemIdx;

            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(titleView.getText());
                alertDialogBuilder.setItems(singleMenu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adding one maps the single Delete entry of singleMenu (which is 0) to
                        // case 1.
                        switch (which+1){
                            case 0://edit
                            {
                                P2PDataSchItem schitm = (P2PDataSchItem)adapter.getItem(selidx);
                                if ( schitm != null ){
                                    // Timer-type items are deleted from this branch instead of
                                    // being opened for editing.
                                    if (schitm.SchType == P2PDataSchItem.P2PDEVSCH_TIMER)//timer item
                                        deleteSchItem(schitm, selidx);
                                    else {
                                        Intent intent = new Intent(PulgSchActivity.this, DevSchItemActivity.class);
                                        intent.putExtra("cam", camDevice.getCamBean());
                                        intent.putExtra("idx", selidx);
                                        intent.putExtra("schType", schtype);
                                        startActivityForResult(intent, 1);
                                    }
                                }
                            }
                            break;
                            case 1://delete
                            {
                                P2PDataSchItem schitm = (P2PDataSchItem)adapter.getItem(selidx);
                                if ( schitm != null )
                                    deleteSchItem(schitm, selidx);
                            }
                            break;
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Runs every second from the timer but redraws only when the device flags its schedule list as
     * updated.
     */
    public void refreshIfReady(){
        if ( camDevice != null && camDevice.isSchListUpdated())
            adapter.notifyChanged();
    }

    TimerTask m_task = new TimerTask() {
        public void run() {
            Message message = Message.obtain();
            message.what = 2;
            handler.sendMessage(message);
        }
    };

    /**
     * Created on the main thread as the activity is built, so its messages are handled there: 1 is
     * a device event, 2 a timer tick, 3 a delete poll.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                {
                    refreshList();
                }
                break;
                case 2:
                    refreshIfReady();
                    break;
                case 3:
                    pollOperationStatus();
                    break;
            }
        }
    };

    /**
     * The command goes out once at once; if the camera is offline, startWaitDialog shows nothing
     * and no resend is scheduled.
     */
    void deleteSchItem(P2PDataSchItem itm, int idx){

        if ( camDevice != null ){

            delIdx = idx;
            delItm = itm;
            sendDeleteCommand();
            startWaitDialog();
        }
    }

    void sendDeleteCommand(){
        // Timer items go through their own delete call, while other items are removed locally and
        // the list is saved only when the removal succeeded.
        if ( delItm.isTimerSchItem() )
            camDevice.deleteTimerSchItem(delItm, schtype);
        else {
            if (camDevice.removeSchItem(delItm, schtype))
                camDevice.saveSchedules(schtype);
        }
    }

    void showToast(String tip){
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closing first makes a queued poll return without resending.
     */
    public void markCancelled(){
        closing = true;
        dismissWaitDialog();
    }

    /**
     * Called every 3 s while a delete is pending. It resends the delete until the device answers,
     * goes offline, or deleteRetries runs out. With deleteRetries starting at 5, this gives at most five resends,
     * about 15 s in total.
     */
    public void pollOperationStatus(){

        // A null waitDialog means no delete is pending, so stale polls are ignored.
        if ( !closing && waitDialog != null){
            if ( !camDevice.isOnline() ){
                dismissWaitDialog();
                showToast(getString(R.string.str_oper_failed));
            }
            else {
                sendDeleteCommand();
                // Starting from 5, polls at 3, 6, 9, 12 and 15 s each resend and decrement; the
                // poll at 18 s finds 0, resends once more, then resets the device's schedule
                // operation and shows the timeout.
                if ( deleteRetries < 1){
                    camDevice.resetSchOperation(schtype);
                    dismissWaitDialog();
                    showToast(getString(R.string.stralm_oper_timeout));
                }
                else {
                    Message message = Message.obtain();
                    message.what = 3;
                    handler.sendMessageDelayed(message, 3000);
                    deleteRetries--;
                }
            }
        }
    }
    /**
     * Resetting deleteRetries here keeps refreshList from treating a later reload as a delete reply.
     */
    void dismissWaitDialog(){
        if ( waitDialog != null ){
            deleteRetries = 0;
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    void startWaitDialog(){

        // Closing any earlier wait first makes a second delete restart the count; afterwards
        // waitDialog is null, so the next check passes.
        dismissWaitDialog();
        if ( waitDialog == null) {
            // With an offline camera no dialog or poll is started and deleteRetries stays 0.
            if (camDevice != null && camDevice.isOnline()) {
                closing = false;
                deleteRetries = 5;

                Message message = Message.obtain();
                message.what = 3;
                handler.sendMessageDelayed(message, 3000);
                // The dialog has no title or message and can be cancelled, which routes to
                // cancelListener.
                waitDialog = ProgressDialog.show(this, "", "", true, true, cancelListener);
            }
        }
    }

    /**
     * Cancelling stops the polling and asks the device for its schedules again, so the list shows
     * whatever the device actually kept.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissWaitDialog();
            camDevice.requestSchedules(schtype);
        }
    };


    public void onDeviceEvent(long uid){

        // Events for other devices are ignored; a matching one also tells an open edit screen that
        // its operation finished.
        if ( camDevice != null && uid == camDevice.getHandle()){

            DevSchItemActivity activity = DevSchItemActivity.getInstance();
            if ( activity != null )
                activity.onOperationCompleted();

            // Posted rather than called directly so that refreshList runs on the handler's thread.
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

}
