/*
 * Shows the list of cameras and routes user actions on them. A static instance, set at the end of
 * onCreate and cleared in onDestroy, lets other screens refresh the list. Background callbacks
 * post Messages to CamListHandler: what 1 asks for a refresh and what 2 carries frame bytes.
 * Adapter events arrive through the CamEventListener methods; onCamSelected sets selectedCam,
 * which the menu, live, settings and password actions then read. Results from the live view
 * (request 1), the search (request 2) and the four-view screen (request 3) come back to
 * onActivityResult.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.StorageHelper;
import com.zenvonia.p2pComm.tools.SysCfgManager;

public class CamListActivity extends Activity implements View.OnClickListener, CamEventListener {
    /**
     * Null until onCreate finishes and again after onDestroy, so every caller of getInstance has
     * to check for null.
     */
    static CamListActivity instance = null;
    CamListAdapter adapter;
    private StorageHelper storage;
    /**
     * Created in onCreate; every post method dereferences it, so they can only be used after
     * onCreate.
     */
    private CamListHandler handler;
    private Toast toast = null;
    private ImageButton addButton = null;
    private ImageButton searchButton = null;
    private ImageButton win4Button = null;
    private ImageView logoView = null;
    private TextView titleView;
    /**
     * clickCount and lastClickTime count title taps that fall within 3 seconds of each other.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    private ListView funList = null;
    /**
     * Set by onCamSelected. openCamLive, openAccPwdSetting and openCamSettings dereference it
     * without a null check, so it must be set first.
     */
    P2PCam selectedCam = null;
    private int logoClickCount = 0;

    public static CamListActivity getInstance(){
        return instance;
    }

    /**
     * Only plug devices post a refresh here, with status 0 in arg2.
     */
    public void notifyCamChanged(int camId){
        P2PCam cam = P2PCamManager.getInstance().findCam(camId);
        if( cam!=null && cam.isPlug() ){
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = null;
            msg.arg1 = camId;
            msg.arg2 = 0;
            handler.sendMessage(msg);
        }
    }
    public void postRefresh(int camId, int status){
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = null;
        msg.arg1 = camId;
        msg.arg2 = status;
        handler.sendMessage(msg);
    }
    public void postFrame(int camId, int iFlag, byte[] p){
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = p;
        msg.arg1 = camId;
        msg.arg2 = iFlag;
        handler.sendMessage(msg);
    }
    /**
     * Carries the camera in obj, and arg1 and arg2 keep the defaults of an obtained Message. A
     * delay of 0 sends at once; refresh() uses this path with a null camera.
     */
    public void postRefreshDelayed(int delayMillis, P2PCam cam){
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = cam;
        if( delayMillis==0 ) {
            handler.sendMessage(msg);
        }else {
            handler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * Expects the camera ID in arg1 and the image bytes in obj. Nothing happens without an SD card
     * or for an unknown camera. Otherwise the file path is stored on the camera and the list is
     * redrawn to show it.
     */
    public void saveSnapshot(Message msg){
        if( storage.isSDCardReady() ){
            P2PCam cam = P2PCamManager.getInstance().findCam(msg.arg1);
            if( cam!=null ) {
                String strPath = storage.getSnapshotPath(cam.getSnapshotName());
                byte[] bitData = (byte [])msg.obj;
                storage.saveFile(strPath, bitData, bitData.length, null, true);
                cam.setSnapshotPath(strPath);
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Reuses one Toast, so quick calls replace its text instead of queueing new toasts. It is
     * built with the static instance, which must already be assigned.
     */
    void showToast(String toastText){
        if( toast==null ){
            toast = Toast.makeText(instance, toastText, Toast.LENGTH_SHORT);
        }else{
            toast.setText(toastText);
        }
        toast.show();
    }
    @Override
    public boolean onCamSelected(P2PCam cam) {
        selectedCam = cam;
        showCamMenu();
        return false;
    }
    public void refresh(){
        postRefreshDelayed(0,null);
    }

    @Override
    public boolean onCamToggle(P2PCam cam) {
        if( cam==null )
            return false;
        if( cam.isReady() ) {
            boolean st = cam.isSwitchOn();
            if( cam.setSwitchOn(st==false) ){
                adapter.notifyDataSetChanged();
            }
        }
        return false;
    }
    void openAccPwdSetting(){
        Intent intent = new Intent(this,CAmCfgSetAccPwdActivity.class);
        intent.putExtra("cam",selectedCam.camBean);
        intent.putExtra("curr_pwd",selectedCam.camBean.getPwd());
        startActivity(intent);
    }
    @Override
    public boolean onCamStateClick(P2PCam cam) {
        if( cam==null )
            return false;
        switch (cam.getState()){
            case 2:
                cam.refreshState();
                adapter.notifyDataSetChanged();
            case 4: {
                // Toggles the IR LED: a current value of 0 sends 1, and any other value sends 0.
                boolean open = (cam.ledStatus.IRLED_Opened == 0);
                cam.setIRLed(open ? 1 : 0);
                adapter.notifyDataSetChanged();
            }break;
        }
        return false;
    }
    void promptChangePwd(){
        if( selectedCam!=null ){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.str_ChangedPwdTips));
            builder.setTitle(selectedCam.getDisplayName());
            // The positive and negative listeners are separate classes given this activity, so
            // they act on selectedCam themselves.
            builder.setPositiveButton(getString(R.string.str_Change),new ChangePwdPositiveListener(this));
            builder.setNegativeButton(getString(R.string.str_Skip),new ChangePwdNegativeListener(this));
            builder.create().show();
        }
    }

    /**
     * Chooses the screen by device kind: plug, light, camera, or otherwise the camera menu. A
     * camera needs at least one link. Media is prepared and requested; on success the live view
     * opens with request code 1, so closing it reaches onLiveClosed in onActivityResult. On
     * failure the connection is reset after a toast.
     */
    void openCamLive(){
        if( selectedCam.isPlug() ){
            Intent intent = new Intent(this,PlugMacinActivity.class);
            intent.putExtra("cam", selectedCam.getCamBean());
            startActivity(intent);
        }else if( selectedCam.isLight() ){
            Intent intent = new Intent(this,LightMainActivity.class);
            intent.putExtra("cam", selectedCam.getCamBean());
            startActivity(intent);
        }else if( selectedCam.isCamera() ){
            if( selectedCam.getLinkCount()>=1 || selectedCam.getLinkCount()>=1 ) {
                selectedCam.prepareMedia();
                if (selectedCam.requestMedia(true,false)) {
                    selectedCam.markLiveStarted();
                    Intent intent = new Intent(this, CamLiveActivity.class);
                    intent.putExtra("cam", selectedCam.getCamBean());
                    startActivityForResult(intent, 1);
                } else {
                    showToast(getResources().getString(R.string.stralm_RequMediaErr));
                    selectedCam.resetConnection();
                }
            }else{
                // handle network not ok
                showToast(getResources().getString(R.string.stralm_network_timeout));
                selectedCam.resetConnection();
            }
        }else {
            showCamMenu();
        }
    }
    void initViews(){
        addButton = (ImageButton)findViewById(R.id.btnAdd);
        searchButton = (ImageButton)findViewById(R.id.btnSeh);
        win4Button = (ImageButton)findViewById(R.id.btnWin4);
        funList = (ListView)findViewById(R.id.lstFun);
        logoView = (ImageView)findViewById(R.id.imgLogo);
        titleView = (TextView)findViewById(R.id.lbTitle);
        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        win4Button.setOnClickListener(this);
        logoView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        funList.setAdapter(adapter);
        // Gives the adapter a way back to this activity; the adapter must already exist, as
        // onCreate creates it before initViews.
        adapter.parent = this;
        funList.setOnItemClickListener(new CamItemClickListener(this));
        bindItemLongClick();
    }
    void showCamMenu(){
        if( selectedCam==null )
            return;
        String[] names;
        // An access level below 2 gets three entries; level 2 or higher also gets the advanced
        // entry as a fourth. CamMenuItemListener acts on the chosen position.
        if( selectedCam.getAccessLevel()<2 )
            names = new String[]{
                getResources().getString(R.string.str_EditCamera),
                getResources().getString(R.string.str_DelCamera),
                getResources().getString(R.string.str_ReCnnt)
            };
        else
            names = new String[]{
                        getResources().getString(R.string.str_EditCamera),
                        getResources().getString(R.string.str_DelCamera),
                        getResources().getString(R.string.str_ReCnnt),
                        getResources().getString(R.string.str_advance)
            };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(selectedCam.getDisplayName());
        builder.setItems(names, new CamMenuItemListener(this));
        builder.setNegativeButton(getResources().getString(R.string.str_Cancel), new CamMenuCancelListener(this));
        builder.show();
    }
    void bindItemLongClick(){
        funList.setOnItemLongClickListener(new CamItemLongClickListener(this));
    }
    void openCamConfigFun(){
        Intent intent = new Intent(this,CamConfigFunActivity.class);
        intent.putExtra("cam",selectedCam.getCamBean());
        startActivity(intent);
    }

    /**
     * The camera's config is refreshed first when it needs it, and only then is the settings menu
     * opened.
     */
    public void openCamSettings() {
        if( selectedCam.needsConfigRefresh()){
            selectedCam.refreshConfig();
        }
        openCamConfigFun();
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode==0 && resultCode==RESULT_OK ){
            BeanCam cam = (BeanCam)data.getSerializableExtra("cam");
            if( cam!=null ){
                adapter.notifyDataSetChanged();
            }
        }
        // Request 1 is the live view opened by openCamLive; the selected camera is told it closed,
        // whatever the result code.
        if( 1==requestCode ){
            if( selectedCam!=null ){
                selectedCam.onLiveClosed();
            }
        }
        // The search and four-view screens redraw the list for any result code.
        if( 2==requestCode ){
            adapter.notifyDataSetChanged();
        }
        if( 3==requestCode ){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if( v==searchButton ){
            Intent intent = new Intent(this,CamSehActivity.class);
            startActivityForResult(intent, 2);
        }else if( v==win4Button){
            Intent intent = new Intent(this,CamShow4Activity.class);
            intent.putExtra("cam",new BeanCam());
            startActivityForResult(intent,3);
        }else if( v==addButton ){
            Intent intent = new Intent(this,CamAddSelectAvtivity.class);
            startActivity(intent);
        }else if( v==logoView ){
            // Logo clicks have no time window. Every third click flips the global P2PCam.debugMode
            // and restarts the count; for example, clicks 1 and 2 do nothing and click 3 toggles.
            ++logoClickCount;
            if( logoClickCount>2 ){
                P2PCam.debugMode = !P2PCam.debugMode;
                adapter.notifyDataSetChanged();
                logoClickCount = 0;
            }
        }else if( v==titleView ){
                long thisClickTime = System.currentTimeMillis();
                // A gap over 3000 ms restarts the count at 1. On the third quick click the
                // "h264dec_type" setting flips: a value ending in "S" becomes "H" with the
                // hardware toast, and anything else becomes "S" with the software toast. The
                // setting is saved, and both counters are reset so the next click starts fresh.
                if (thisClickTime - lastClickTime > 3000) {
                    clickCount = 1;
                } else {
                    ++clickCount;
                }
                lastClickTime = thisClickTime;
                if (clickCount > 2) {
                    BeanSysCfg sysCfg = SysCfgManager.getInstance().getCfg("h264dec_type");
                    if( sysCfg.m_strValue.endsWith("S")){
                        showToast(getString(R.string.str_H264DecoderUserHardware));
                        sysCfg.m_strValue = "H";
                    }else{
                        showToast(getString(R.string.str_H264DecoderUserSoftware));
                        sysCfg.m_strValue = "S";
                    }
                    SysCfgManager.getInstance().saveCfg(sysCfg);
                    clickCount = 0;
                    lastClickTime = 0;
                }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before the content view is set, as Android requires.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_list);
        // The handler, storage and adapter are all created before initViews binds the adapter.
        // instance is assigned last, so getInstance stays null until the list is ready.
        handler = new CamListHandler(this);
        storage = new StorageHelper(this);
        if (!storage.isSDCardReady()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.stralm_NoSDCard), Toast.LENGTH_LONG).show();
        }
        // Create adapter
        adapter = new CamListAdapter(getApplicationContext(),this);
        // init view
        initViews();
        // Assign instance
        instance = this;
        logoClickCount = 0;
    }
    @Override
    protected void onDestroy() {
        // Cleared before teardown so other screens stop calling into a destroyed activity.
        instance = null;
        super.onDestroy();
    }

    /**
     * Back key is handed to the main activity when it exists.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity activity = MainActivity.getInstance();
            if( activity!=null ) {
                activity.handleBackKey();
                // Returning true consumes the key, so the default back handling does not also
                // finish this activity.
                ret = true;
            }else {
                ret = super.onKeyDown(keyCode, event);
            }
        }else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
