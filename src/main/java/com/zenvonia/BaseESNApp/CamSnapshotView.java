/*
 * Shows snapshot records for one camera, or for all cameras when the camera ID is 0, in two linked
 * galleries: a thumbnail strip and a full-size view. Both galleries are fed by the same database
 * cursor. onCreate opens the store and queries the cursor before building the adapters.
 * refreshView re-queries and hands the new cursor to both adapters whenever the camera choice
 * changes or a file is deleted. Selecting in either gallery moves the other to the same position
 * and updates the detail line, and a long press on the full-size view offers delete, open and
 * share for the record selected in the thumbnail strip.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomGallery;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomImageView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

public class CamSnapshotView extends Activity implements android.view.View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, CameraDialogHelper.SelectionCallback {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null whenever
     * this screen is not alive.
     */
    private static CamSnapshotView instance = null;

    private ImageButton snapshotButton;
    private CustomGallery   showGallery = null;
    private Gallery     thumbGallery = null;
    private CameraDialogHelper camPicker = new CameraDialogHelper();

    /**
     * 0 stands for all cameras; only onCameraSelected changes it, and it ignores negative IDs.
     */
    private int     camId = 0;
    /**
     * Both adapters read from this one cursor; reloadCursor replaces it, and closeCursor and
     * onDestroy close it.
     */
    private Cursor  cursor = null;
    private DBCamStore dbStore = null;
    private ImageSnaptshotApd showAdapter = null;
    private ImageSnaptshotApd thumbAdapter = null;
    private TextView titleText = null;
    private TextView detailText = null;

    public static CamSnapshotView getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView; requesting it after
        // content is added throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_view);

        dbStore = DBCamStore.getInstance(this);
        // The cursor has to exist before initViews, which hands it to both adapters.
        reloadCursor();
        initViews();
        instance = this;
    }

    void initViews(){
        titleText = (TextView)findViewById(R.id.lbSehCamera);
        detailText = (TextView)findViewById(R.id.lbImgDetail);

        snapshotButton = (ImageButton)findViewById(R.id.btnReSeh);
        snapshotButton.setOnClickListener(this);

        thumbGallery = (Gallery)findViewById(R.id.gyList);
        thumbAdapter = new ImageSnaptshotApd(this);
        // The thumbnail adapter gets 160, 90, true and the full-size adapter gets 0, 0, false;
        // refreshView passes the same arguments again with each new cursor.
        thumbAdapter.setCursor(cursor, 160,90,true);
        thumbGallery.setAdapter(thumbAdapter);
        thumbGallery.setOnItemSelectedListener(this);

        showGallery = (CustomGallery)findViewById(R.id.gyShow);
        showAdapter = new ImageSnaptshotApd(this);
        showAdapter.setCursor(cursor, 0,0,false);
        showGallery.setVerticalFadingEdgeEnabled(false);
        showGallery.setHorizontalFadingEdgeEnabled(false);
        showGallery.setAdapter(showAdapter);
        showGallery.setSnapshotView(this);
        showGallery.setOnItemSelectedListener(this);
        showGallery.setOnItemLongClickListener(this);
    }

    @Override
    protected void onDestroy() {
        instance = null;
        closeCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // When a MainActivity instance exists, the back key goes to its onBackKey and is
                // consumed here; otherwise the default handling applies.
                MainActivity m = MainActivity.getInstance();
                if (m!=null)
                    m.onBackKey();
                else ret = super.onKeyDown(keyCode, event);
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDetailText();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Mirrors the selection into the other gallery so both show the same record; the detail
        // line then reads from the thumbnail strip's selection.
        if (parent == showGallery) thumbGallery.setSelection(position);
        else showGallery.setSelection(position);
        updateDetailText();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Never returns null: with no cursor or no selection it returns an empty BeanMediaRec, and
     * callers treat getMDID() == 0 as no record.
     */
    BeanMediaRec getCurrentRec(){
        BeanMediaRec ret;
        if (cursor == null) ret = new BeanMediaRec();
        else {
            ret = (BeanMediaRec)thumbGallery.getSelectedItem();
            if (ret == null)
                ret = new BeanMediaRec();
        }
        return ret;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == showGallery) {
            // No menu is offered when the full-size adapter's current record has camera ID 0, and
            // the long press is then not consumed.
            if (showAdapter.currentRecord.getCamID() == 0) return false;

            // The click handler's indices 0, 1 and 2 follow this array's order: delete, open,
            // share.
            String[] fileHandleItems = {
                    getResources().getString(R.string.str_DelSnapshot),
                    getResources().getString(R.string.str_OpenSnapshot),
                    getResources().getString(R.string.str_ActionShare)
            };

            AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.DialogStyle);
            adb.setTitle(showAdapter.currentRecord.getMediaTime());
            adb.setItems(fileHandleItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 0:
                            // Removes the database row first, then the file if it still exists;
                            // refreshView then re-queries so both galleries drop the record.
                            BeanMediaRec rec = getCurrentRec();
                            if (rec.getMDID() != 0){
                                DBCamStore.getInstance(CamSnapshotView.this).deleteMediaRec(rec.getMDID());
                                File f = new File(rec.getMediaPath());
                                if (f.exists())
                                    f.delete();
                                refreshView();
                            }
                            break;
                        case 1:
                            rec = getCurrentRec();
                            if (rec.getMDID() != 0) {
                                File file = new File(rec.getMediaPath());
                                if (file.exists()){
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(SDCardTool.getFileUri((Context) CamSnapshotView.this, file), "image/*");
                                    try {
                                        startActivity(intent);
                                    }
                                    catch (Exception e){
                                    }
                                }
                            }
                            break;
                        case 2:
                            rec = getCurrentRec();
                            if (rec.getMDID() != 0) {
                                File file = new File(rec.getMediaPath());
                                if (file.exists()){
                                    SDCardTool.shareFile(CamSnapshotView.this, file);
                                }
                            }
                            break;
                        default: break;
                    }
                }
            });
            adb.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == snapshotButton) {
            camPicker.showCameraSelector(getResources().getString(R.string.str_Cam),
                    getResources().getString(R.string.str_AllCam), this, this, false);
        }
    }

    @Override
    public void onCameraSelected(int camID, String camTitle) {
        // A negative ID leaves the camera and galleries unchanged; 0 switches to all cameras.
        if(camID >= 0) {
            camId = camID;
            refreshView();
        }
    }

    @Override
    public void onSelectionCancelled() {
    }

    @Override
    public void onAuthorized() {}

    @Override
    public void onDenied() {}

    void closeCursor(){
        if (cursor != null){
            cursor.close();
            cursor = null;
        }
    }

    void reloadCursor(){
        // Closes the previous cursor before querying; refreshView hands the new cursor to both
        // adapters right after this call.
        closeCursor();
        cursor = dbStore.queryMediaRecords(BeanMediaRec.REC_TYPE_SNAPSHOT, camId);
    }

    void updateDetailText(){
        BeanMediaRec rec = getCurrentRec();
        // An empty record (ID 0) clears the detail line instead of showing camera name and time.
        if (rec.getMDID() != 0)
            detailText.setText(rec.getCamName() + " - " + rec.getMediaTime());
        else detailText.setText("");
    }

    public void refreshView(){
        reloadCursor();
        // Before initViews has created the adapters, only the cursor is reloaded.
        if (showAdapter != null){
            showAdapter.setCursor(cursor, 0,0,false);
            thumbAdapter.setCursor(cursor, 160,90,true);
            showAdapter.notifyDataSetChanged();
            thumbAdapter.notifyDataSetChanged();
            updateDetailText();

            // The title is the all-cameras string for ID 0, else the name CamManager returns; if
            // that camera is not found, the text falls back to "Unknow cam" plus the ID, e.g.
            // "Unknow cam 7".
            if (camId == 0) titleText.setText( R.string.str_AllCam);
            else {
                CamDevice cam = CamManager.getInstance().findCamById(camId);
                if (cam != null) titleText.setText(cam.getName());
                else titleText.setText("Unknow cam " + camId);
            }
        }
    }

    public Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                default:
                    break;
            }
        }
    };

    public void onImageClicked(CustomImageView civ){
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj= civ;
        messageHandler.sendMessage(msg);
    }

}
