/*
 * Lists camera recordings from one of four sources picked in a spinner: local recordings (0),
 * files on a camera's SD card (1), finished downloads (2) and running downloads (3). Database
 * modes fill a cursor-backed adapter, while the SD card mode hands a camera to a separate adapter
 * that holds the remote file list. Spinner changes, camera picks, deletions and download events
 * all funnel into refreshList, which re-reads the spinner into sourceMode before choosing an
 * adapter. Camera callbacks arrive through onRecFileList and onDownloadProgress and are turned
 * into handler messages 1 to 4, so list updates run on the handler's thread. A static instance,
 * set at the end of onCreate and cleared in onDestroy, lets other code reach the live screen.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.util.Date;

/**
 * Acts as its own listener for the search button, list clicks, spinner selection and the camera
 * picker's result.
 */
public class CamRecordView extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener, CameraDialogHelper.SelectionCallback{

    /**
     * Null before onCreate finishes and after onDestroy, so callers of getInstance must check for
     * null.
     */
    private static CamRecordView instance = null;

    /**
     * Zero means all cameras: the label shows the all-cameras string and, in SD card mode, the
     * picker is opened instead of listing files.
     */
    private int camId;

    /**
     * Written by refreshList and by the download throttle in onDownloadProgress, so a manual
     * refresh also restarts the one-second window.
     */
    private Date lastRefreshTime;
    /**
     * Mirrors the spinner position, 0 to 3; it is refreshed only inside refreshList, so menus and
     * clicks use the mode of the last refresh.
     */
    private int sourceMode;

    private ImageButton searchButton;
    private ListView recordList = null;
    private TextView camLabel = null;

    private CamRecFilesApd localRecAdapter;
    private CamSDCardRecFilesApd sdRecAdapter;
    private Spinner sourceSpinner = null;
    private ArrayAdapter sourceAdapter;
    private String[] sourceNames;

    /**
     * Owned here: reloadRecords closes the old cursor before opening a new one and onDestroy
     * closes the last.
     */
    private Cursor cursor = null;

    private CameraDialogHelper camSelectDialog = new CameraDialogHelper();
    private long menuSelPos;

    public static CamRecordView getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_record_view);

        localRecAdapter = new CamRecFilesApd(this);
        sdRecAdapter = new CamSDCardRecFilesApd(this);

        sourceNames = new String[]{getString(R.string.str_rec_local), getString(R.string.str_rec_rmtsdcard),
            getString(R.string.str_Downloaded),getString(R.string.str_Downloading)};
        sourceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sourceNames);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // refreshList overwrites this from the spinner, so this only covers the time before the
        // first refresh.
        sourceMode = 0;

        initViews();
        refreshList();

        instance = this;
    }

    void initViews() {
        searchButton = (ImageButton) findViewById(R.id.btnReSeh);
        searchButton.setOnClickListener(this);

        recordList = (ListView) findViewById(R.id.lstRecordRecList);
        recordList.setAdapter(localRecAdapter);
        recordList.setOnItemClickListener(this);
        recordList.setOnItemLongClickListener(this);

        camLabel = (TextView)findViewById(R.id.lbSehCamera);

        sourceSpinner = (Spinner)findViewById(R.id.selRecSource);
        sourceSpinner.setAdapter(sourceAdapter);
        sourceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Only outside SD card mode is the all-cameras label passed, since remote files can only be
     * listed for one camera.
     */
    void showCameraPicker() {
        if(sourceMode==1)
            camSelectDialog.showCameraSelector(getResources().getString(R.string.str_Cam), "", this, this, true);
        else
            camSelectDialog.showCameraSelector(getResources().getString(R.string.str_Cam), getResources().getString(R.string.str_AllCam), this, this, false);
    }

    @Override
    public void onClick(View v) {
        if(v == searchButton){
            showCameraPicker();
        }
    }

    @Override
    public void onCameraSelected(int camId, String camName) {
        // A negative id is ignored, leaving the current camera and list as they were.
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

    @Override
    protected void onDestroy() {
        instance = null;

        closeCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // Back is handed to MainActivity when it exists and the key is consumed; otherwise default
        // handling applies.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            MainActivity ma = MainActivity.getInstance();
            if(ma != null) {
                bRet = true;
                ma.onBackKey();
            } else
                bRet = super.onKeyDown(keyCode, event);
        }
        else
            bRet = super.onKeyDown(keyCode, event);
        return bRet;
    }

    void closeCursor(){
        if(cursor != null){
            cursor.close();
            cursor=null;
        }
    }

    /**
     * Acts only while the spinner shows running downloads; event type 2 re-queries the database so
     * rows can drop out of the running list, and any other type just redraws rows.
     */
    void refreshDownloadProgress(int status){
        if(sourceSpinner.getSelectedItemPosition()==3) {
            if(status==2)
                refreshList();
            else
                localRecAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Position 3 selects running SD downloads, 2 finished ones, and every other position the
     * recorded files for camId.
     */
    void reloadRecords(){
        closeCursor();

        DBCamStore db = DBCamStore.getInstance(this);
        int pos = sourceSpinner.getSelectedItemPosition();
        if(pos ==3)
            cursor = db.queryMediaRecordsByStatus(BeanMediaRec.REC_TYPE_SDDOWNLOAD, camId, BeanMediaRec.REC_DOWNLOAD_RUN);
        else if(pos == 2)
            cursor = db.queryMediaRecordsByStatus(BeanMediaRec.REC_TYPE_SDDOWNLOAD, camId, BeanMediaRec.REC_DOWNLOAD_OK);
        else
            cursor = db.queryMediaRecords(BeanMediaRec.REC_TYPE_RECORD, camId);
    }

    void showToast(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    public void refreshList() {
        sourceMode = sourceSpinner.getSelectedItemPosition();
        lastRefreshTime = new Date();
        // SD card mode never touches the cursor; it swaps in the remote adapter and, for a known
        // camera, shows an offline toast or resets its selection.
        if(sourceMode==1){
            if(camId==0){
                sdRecAdapter.setCamera((CamDevice)null);
                recordList.setAdapter(sdRecAdapter);
                showCameraPicker();
            }else{
                CamDevice cam = CamManager.getInstance().findCamById(camId);
                if(cam!=null){
                    sdRecAdapter.setCamera(cam);
                    if(!cam.isOnline())
                        showToast(getString(R.string.stralm_CameraOffLine));
                    else
                        sdRecAdapter.resetSelection(true);
                    // If findCamById returns null, the adapter and list stay as they were.
                    recordList.setAdapter(sdRecAdapter);
                }
            }
        }else {
            // The cursor must be reloaded before it is given to the adapter, since reloadRecords
            // closes the one the adapter held.
            reloadRecords();
            recordList.setAdapter(localRecAdapter);
            localRecAdapter.setCursor(cursor);
            localRecAdapter.notifyDataSetChanged();
        }

        // The label is updated in every mode, falling back to the raw id when the camera cannot be
        // found.
        if(camId==0)
            camLabel.setText(R.string.str_AllCam);
        else{
            CamDevice cam = CamManager.getInstance().findCamById(camId);
            if(cam != null)
                camLabel.setText(cam.getName());
            else
                camLabel.setText("Unknow cam " + camId);
        }
    }

    /**
     * Set by showMenu for the database modes and read when a dialog item is chosen later.
     */
    BeanMediaRec selectedMedia = null;

    BeanMediaRec getSelectedRecord(){ return  selectedMedia; }

    /**
     * Saved because the dialog listener runs after showMenu has returned.
     */
    int selectedItemPos = 0;
    boolean showMenu(int pos) {
        String[] arMenus = null;
        // Item sets: SD card mode gives delete and download; running downloads give only delete;
        // the other modes give delete, open and share.
        if(sourceMode==1)
            arMenus = new String[]{getResources().getString(R.string.str_DelRec),
                getResources().getString(R.string.str_Download)};
        else {
            if (sourceMode != 3)
                arMenus = new String[]{getResources().getString(R.string.str_DelRec),
                getResources().getString(R.string.str_OpenFiles), getResources().getString(R.string.str_ActionShare)};
            else
                arMenus = new String[]{getResources().getString(R.string.str_DelRec)};
        }

        selectedItemPos=pos;
        Log.i("ApGot","m_nMnuSelpos:"+menuSelPos);

        String title="";
        if(sourceMode==1){
            P2PDataRecFileItem item=(P2PDataRecFileItem)sdRecAdapter.getItem(pos);
            // Returning false leaves the long click unconsumed when no item is at that position.
            if(item==null)
                return false;
            else{
                title = item.NamePath;
            }
        }else{
            selectedMedia = (BeanMediaRec)localRecAdapter.getItem(pos);
            if(selectedMedia == null) return false;

            title = selectedMedia.getMediaTime();
        }

        AlertDialog.Builder abd = new AlertDialog.Builder(this);
        abd.setTitle(title);
        abd.setItems(arMenus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int nItemMnu) {
                switch (nItemMnu){
                    case 0:{//del
                        if(sourceMode ==1){
                            sdRecAdapter.deleteItem(selectedItemPos);
                        }else {
                            BeanMediaRec mr = getSelectedRecord();
                            // Only records with a nonzero id are removed; a running SD download is
                            // first cancelled on its camera so the transfer stops before its row
                            // and files go.
                            if (mr.getMDID() != 0) {
                                if (mr.getMediaType() == BeanMediaRec.REC_TYPE_SDDOWNLOAD && mr.getStatus() == BeanMediaRec.REC_DOWNLOAD_RUN) {
                                    CamDevice cam = CamManager.getInstance().findCamById(mr.getCamID());
                                    if (cam != null)
                                        cam.cancelDownload(mr.getCamName());
                                }
                                DBCamStore.getInstance(CamRecordView.this).deleteMediaRec(mr.getMDID());

                                File file = new File(mr.getMediaPath());
                                if (file.exists())
                                    file.delete();

                                // The thumbnail sits beside the media file under the same path
                                // plus ".jpg", so both are deleted.
                                File fThumb = new File(mr.getMediaPath() + ".jpg");
                                if (fThumb.exists())
                                    fThumb.delete();

                                refreshList();
                            }
                        }
                    }break;
                    case 1:{//open or download
                        // Running downloads only have a delete item, so this index is never
                        // offered there.
                        if(sourceMode==3){

                        }else{
                            if(sourceMode ==1){
                                P2PDataRecFileItem item=(P2PDataRecFileItem)sdRecAdapter.getItem(selectedItemPos);
                                if(item!=null && sdRecAdapter.camera!=null){
                                    // A download is not started twice for the same remote path.
                                    if(sdRecAdapter.camera.findDownloadTask(item.NamePath)!=null){
                                        showToast(String.format("%s %s", item.NamePath, getString(R.string.str_already_exists)));
                                    }else{
                                        if(sdRecAdapter.camera.startDownload(item))
                                            showToast(String.format("%s %s", item.NamePath, getString(R.string.str_Downloading)));
                                        // Twenty seconds on, the stall check (message 3) looks whether it has moved.
                                        handler.sendEmptyMessageDelayed(3, 20000);
                                    }
                                }
                            }else{
                                BeanMediaRec mr = getSelectedRecord();
                                if (mr.getMDID() != 0) {
                                    File file = new File(mr.getMediaPath());
                                    if (file.exists()) {
                                        SDCardTool.openFile(CamRecordView.this, file);
                                    }
                                }
                            }
                        }

                    }break;
                    // Share only appears in the three-item menu, so this runs only for local
                    // recordings and finished downloads.
                    case 2:{//share
                        BeanMediaRec mr = getSelectedRecord();
                        if(mr.getMDID()!=0){
                            File file = new File(mr.getMediaPath());
                            if(file.exists()){
                                SDCardTool.shareFile(CamRecordView.this, file);
                            }
                        }
                    }break;
                    default:break;
                }
            }
        });
        abd.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        abd.show();
        return true;
    }
    /**
     * Expects an SD card camera in the adapter and a lastProgress entry for each task index; a
     * task whose progress has not risen above its stored value posts message 4 with that index.
     */
    private void checkDownloadProgress(){
        Log.i("CheckMsg", "20秒后....");
        for (int i = 0; i < sdRecAdapter.camera.downloadTasks.size(); i++) {
            int nCurrentProgress = sdRecAdapter.camera.downloadTasks.get(i).getProgress();
            Log.i("CheckMsg", "第"+i+"条下载项目, 最新下载:"+nCurrentProgress);
            if(nCurrentProgress<=sdRecAdapter.camera.lastProgress.get(i)){
                Message msg = Message.obtain();
                msg.arg1 = i;
                msg.what = 4;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        // The return value tells the list whether the long click was consumed.
        return showMenu(pos);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // In SD card mode a tap does nothing until a camera is chosen; a known camera that cannot
        // play remotely shows the menu, otherwise the remote path goes to the player.
        if(sourceMode==1){
            if(camId!=0){
                CamDevice cam = CamManager.getInstance().findCamById(camId);
                if(cam!=null && !cam.recFileInfo.isSupportRemotePlay())
                    showMenu(pos);
                else {
                    P2PDataRecFileItem item=(P2PDataRecFileItem)sdRecAdapter.getItem(pos);
                    if(item != null){
                        Intent intent = new Intent(CamRecordView.this, AsfPlayerActivity.class);
                        intent.putExtra("camid", camId);
                        intent.putExtra("rmt_file", item.NamePath);
                        startActivity(intent);
                    }
                }
            }
        }else{
            // Running downloads cannot be played; other local entries open the player only if the
            // file still exists.
            if(sourceMode!=3){
                BeanMediaRec mr = (BeanMediaRec)localRecAdapter.getItem(pos);
                if(mr!=null){
                    File fAsf = new File(mr.getMediaPath());
                    if(fAsf.exists()) {
                        Intent intent = new Intent(CamRecordView.this, AsfPlayerActivity.class);
                        intent.putExtra("file", mr.getMediaPath());
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any exception from the base handling is caught and dropped, so the activity keeps
        // running.
        try{
            super.onConfigurationChanged(newConfig);
        }catch (Exception e){

        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Reloads for the newly chosen source; refreshList reads the spinner itself, so pos is not
        // needed.
        refreshList();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    public void onRecFileList(long hHandle) {
        // The list is refreshed only when the camera handle equals the adapter's file count;
        // any other call is ignored.
        if(sdRecAdapter.getTotalSize()==hHandle){
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Only the running-downloads view reacts. Type 1 events within one second of the last refresh
     * are dropped; others pass and restart the window. Example: type 1 at 0 ms posts, at 400 ms is
     * dropped, at 1200 ms posts, each applied a second later.
     */
    public void onDownloadProgress(long hHandle, int eventType) {
        if(sourceMode==3){
            Date now = new Date();
            if(lastRefreshTime!=null && eventType==1 && now.getTime()-lastRefreshTime.getTime()<1000){

            }else {
                lastRefreshTime = now;
                Message msg = Message.obtain();
                msg.what = 2;
                msg.arg1 = eventType;
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Made with the no-argument constructor during construction, so it is bound to that thread's
     * looper and callbacks posted from other threads are handled there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Remote file list arrived: selection is reset without the flag used in
                // refreshList and the rows are redrawn.
                case 1:
                    sdRecAdapter.resetSelection(false);
                    sdRecAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    refreshDownloadProgress(msg.arg1);
                    break;
                case 3:
                    checkDownloadProgress();
                    break;
                // A stalled task: the toast names the task's source path, looked up by the index
                // the stall check put in arg1.
                case 4:{
                    int taskIndex=msg.arg1;
                    String strMessage=String.format("%s下载超时，请检查SD卡文件是否正常（SD卡可能有坏块无法读取文件内容），并稍后重试。",
                            sdRecAdapter.camera.downloadTasks.get(taskIndex).getSrcPath());
                    showToast(strMessage);
                }break;
            }
        }
    };
}
