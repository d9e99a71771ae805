/*
 * Screen listing stored alarm records, optionally filtered to one camera, backed by a DBCamStore
 * cursor that refreshList reopens and hands to CamAlarmRecApd. Long presses switch the adapter
 * into selection mode and show a popup whose buttons select all, delete or cancel. Plain taps mark
 * records read or, through the adapter's listener, open an image in an external viewer. On
 * creation it also polls the P2P device message read status once a second behind a progress
 * dialog, until the status is zero, five tries pass or the user cancels. A static instance lets
 * the adapter reach the live screen and is cleared in onDestroy.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.menu.mnuPopWin;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.lang.ref.WeakReference;

public class CamAlarmView extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        CamAlarmRecApd.ItemActionListener, CameraDialogHelper.SelectionCallback, mnuPopWin.OnItemClickListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy. The adapter compares it with its own
     * context before entering selection mode.
     */
    private static CamAlarmView instance = null;
    private ImageButton searchButton;
    private ListView listView = null;
    private CamAlarmRecApd adapter;
    private RefreshHandler handler;
    private TextView camNameLabel = null;
    /**
     * 0 means all cameras. Any other value filters the query and names that camera in the header.
     */
    private int camId = 0;
    private Cursor cursor = null;
    private BeanAlamRec pendingRec = null;
    mnuPopListOper popupOps;
    // Dialog for filter a camera
    private CameraDialogHelper camChooser = new CameraDialogHelper();

    private ProgressDialog progressDialog = null;
    /**
     * Counts poll attempts; polling stops once it reaches 5.
     */
    int retryCount = 0;

    public static CamAlarmView getInstance() {
        return instance;
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog pushes the counter to the limit, so the next scheduled poll
            // hides the dialog instead of posting again.
            retryCount = 5;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_alarm_view);

        // The adapter must exist before bindViews attaches it to the list. bindViews must run
        // before refreshList, which writes the camera label.
        handler = new RefreshHandler(this);
        adapter = new CamAlarmRecApd(this);
        adapter.setListener(this);
        bindViews();
        refreshList();
        popupOps = new mnuPopListOper(getApplicationContext());
        popupOps.setOperListener(this);
        instance = this;
        retryCount = 0;
        pollDeviceStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen always leaves selection mode and reloads the records.
        adapter.setSelectionMode(false);
        refreshList();
    }

    /**
     * Reposts itself through the handler once a second while the device read status is non-zero,
     * at most 5 times, with the dialog shown. Any other case hides the dialog.
     */
    void pollDeviceStatus(){
        isLoading = false;
        // Each retry reposts message 2 with a one-second delay, and RefreshHandler routes it back
        // here. If the status stays nonzero, this gives five retries about a second apart, and the
        // sixth call hides the dialog.
        if(nvcP2PComm.getP2PDevMsgReadStatus(0) != 0 && retryCount < 5){
            showProgress();
            retryCount++;
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessageDelayed(msg, 1000);
        }else{
            hideProgress();
        }
    }

    void bindViews() {
        searchButton = (ImageButton) findViewById(R.id.btnReSeh);
        searchButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lstFun);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        camNameLabel = (TextView) findViewById(R.id.lbSehCamera);
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            // search, list alarm records for specified camera
            camChooser.showCameraSelector(
                    getResources().getString(R.string.str_Cam), getResources()
                            .getString(R.string.str_AllCam), this, this, false);
        }
    }

    @Override
    public void onCameraSelected(int camId, String camName) {
        // Negative ids from the chooser are ignored and keep the current filter.
        if (camId >= 0) {
            this.camId = camId;
            refreshList();
        }
    }

    @Override
    public void onSelectionCancelled() {
    }

    @Override
    public void onAuthorized() {
    }

    @Override
    public void onDenied() {
    }

    public void enterSelectionMode() {
        if (!adapter.getSelectionMode()) {
            adapter.setSelectionMode(true);
        }
        // The popup is shown even when selection mode was already on.
        popupOps.showAt(listView);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
            int position, long id) {
        enterSelectionMode();
        return true;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        closeCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to MainActivity when it exists, so the key does not finish this screen.
        // Otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity mActivity = MainActivity.getInstance();
            if (mActivity != null) {
                mActivity.onBackKey();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Any exception from the superclass is discarded.
            super.onConfigurationChanged(newConfig);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onImageAction(boolean selectionMode, String imagePath) {
        if (!selectionMode) {
            File imgFile = new File(imagePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The image is passed as a URI from SDCardTool with read and write grants, so the
            // external viewer can open it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(SDCardTool.getFileUri(this, imgFile), "image/*");
            startActivity(intent);
        }
    }

    /**
     * Holds the activity weakly so queued messages don't keep a destroyed screen alive, and
     * messages arriving after it is collected are dropped. Message 1 refreshes the list and
     * message 2 runs the next status poll.
     */
    static class RefreshHandler extends Handler {
        WeakReference<CamAlarmView> owner;
        RefreshHandler(CamAlarmView view) {
            owner = new WeakReference<>(view);
        }
        @Override
        public void handleMessage(Message msg) {
            CamAlarmView view = owner.get();
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    view.refreshList();
                    break;
                case 2:
                    view.pollDeviceStatus();
                    break;
            }
        }
    }

    /**
     * Posting through the handler, which was created in onCreate, runs refreshList on the UI
     * thread whatever thread calls this.
     */
    public void requestRefresh() {
        Message message = Message.obtain();
        message.what = 1;
        handler.sendMessage(message);
    }

    void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    void reloadCursor() {
        // The previous cursor is closed before the new query, so this screen holds one open cursor
        // at a time.
        closeCursor();
        cursor = DBCamStore.getInstance(this).queryAlarmRecords(-1, camId);
    }

    public void refreshList() {
        reloadCursor();
        // setCursor also resets the adapter's bitmap slots, so it must follow every reload.
        adapter.setCursor(cursor);
        adapter.notifyDataSetChanged();
        if (camId == 0) {
            camNameLabel.setText(R.string.str_AllCam);
        } else {
            CamDevice device = CamManager.getInstance().findCamById(camId);
            if (device != null) {
                camNameLabel.setText(device.getName());
            } else {
                camNameLabel.setText("Unknow cam " + camId);
            }
        }
    }

    @Override
    public void onOperClick(mnuPopWin popWin, int x, int y, View view) {
        // Delete must run while selection mode is still on, because deleteSelected reads the mask
        // and does nothing otherwise. The list is reloaded afterwards because deletion doesn't
        // touch the cursor.
        if (view == popupOps.btnCancel) {
            popupOps.dismiss();
            adapter.setSelectionMode(false);
        } else if (view == popupOps.btnSelectAll) {
            adapter.selectAll();
        } else if (view == popupOps.btnDelete) {
            adapter.deleteSelected();
            adapter.setSelectionMode(false);
            refreshList();
            popupOps.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapter.getSelectionMode()) {
            adapter.toggleSelection(position, view);
        } else {
            // The record is marked read using the current cursor first, then the cursor is
            // reopened so later reads see the saved flag. The list isn't told to redraw, since the
            // marker was already hidden on the row view.
            adapter.onItemClicked(position, view);
            reloadCursor();
            adapter.setCursor(cursor);
        }
    }

    void showProgress() {
        // Only one dialog is created at a time. It is cancelable and reports cancellation to
        // cancelListener.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", "",
                    true, true, cancelListener);
        }
    }

    public boolean isLoading = false;
    void hideProgress() {
        // Skipped once onDestroy has cleared the static instance. The dialog reference is dropped
        // after dismissal so showProgress can create a new one.
        if(instance != null){
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
