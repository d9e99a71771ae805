/*
 * Shows one camera tile: a snapshot image, a GL surface for live video, a progress bar and add,
 * info and voice buttons, all inflated from lay_cam_show. setCamera picks a CamDevice by uid and
 * updateControls sets the buttons; startLive asks the camera for media and stopLive closes it and
 * saves a frame as the tile's logo. onFrameData feeds frames to the surface and posts to uiHandler
 * to swap the image for the surface and hide the progress bar. Clicks and surface taps go to
 * LayCamListener.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class LayCamShow extends FrameLayout implements View.OnClickListener, GLESMyCamView.TouchListener {

    private SDCardTool sdCardTool;
    public ImageView addButton;
    public ImageView infoButton;
    private ImageView voiceButton;
    public FrameLayout bgLayout;
    public GLESMyCamView liveSurface;
    public ImageView liveImage;
    public ProgressBar progressBar;

    /**
     * Last raw frame kept from streamType 1 frames; when longer than 32 bytes, saveSnapshot writes
     * it directly instead of asking the surface or camera.
     */
    private byte[] frameData = null;
    int videoHeight = 0;
    int videoWidth = 0;
    /**
     * DecodeMode of the latest frame: 1 sends frames through feedFrame, any other value through
     * the redraw or decodeFrame path.
     */
    int streamType = 0;

    /**
     * Time of the last image or surface click; reset to 0 after a double tap or a handled single
     * tap.
     */
    long lastClickTime = 0;
    /**
     * True while the snapshot image is visible and the surface hidden.
     */
    boolean liveShown = true;
    public interface LayCamListener{
        boolean onInfoClick(LayCamShow layCamShow);
        boolean onVoiceChanged(LayCamShow layCamShow, boolean vbOn);
        boolean onAddClick(LayCamShow layCamShow);
        boolean onDoubleTap(LayCamShow layCamShow);
        boolean onSingleTap(LayCamShow layCamShow);
    }
    public LayCamListener listener = null;
    public CamDevice camera = null;
    /**
     * Set when startLive's media request succeeds; onFrameData drops frames while it is false.
     */
    public boolean liveActive = false;
    public int renderIndex = 0;
    /**
     * True from showLoading until hideLoading; onFrameData posts MSG_FRAME only while it is set.
     */
    boolean loading = false;
    public LayCamShow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lay_cam_show, this);
        sdCardTool = new SDCardTool(getContext());

        bgLayout = (FrameLayout) this.findViewById(R.id.layShowBG);
        liveImage = (ImageView) this.findViewById(R.id.imgLive);
        liveSurface = (GLESMyCamView) this.findViewById(R.id.surfaceLive);
        progressBar = (ProgressBar)this.findViewById(R.id.progBar);

        infoButton = (ImageView)this.findViewById(R.id.imgBtnInfor);
        addButton = (ImageView)this.findViewById(R.id.imgBtnAdd);
        voiceButton = (ImageView)this.findViewById(R.id.imgBtnVoc);
        addButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        liveImage.setOnClickListener(this);
        liveSurface.setOnClickListener(this);
        if(camera!=null) {
            camera.loadDevInfo();
            if (!camera.devInfo.isSupportCamFunMic()) {
                voiceButton.setVisibility(GONE);
            }
        }
        liveSurface.pauseRender();
        liveSurface.setGestureEnabled(false);
        liveSurface.listener = this;
        hideLoading();
        // Goes through setCamera so that updateControls sets the buttons and view visibility
        // during construction.
        this.setCamera("");
    }

    private void setVoiceState(int vinVoc){
        // An arg1 of 1 turns audio on; video stays requested either way, and the listener hears
        // only of audio being turned on.
        boolean vbVoc = vinVoc==1;
        camera.setStreamRecv(true, vbVoc);
        if(vbVoc){
            voiceButton.setImageResource(R.drawable.tool_voc1);
            if(listener!=null) listener.onVoiceChanged(this, vbVoc);
        }else {
            voiceButton.setImageResource(R.drawable.tool_voc0);
        }
    }

    void showLoading(){
        progressBar.setVisibility(VISIBLE);
        loading = true;
    }

    void hideLoading(){
        progressBar.setVisibility(GONE);
        loading = false;
    }
    public void setRenderIndex(int index) {
        renderIndex = index;
        liveSurface.setRenderIndex(index+1);
    }

    void showToast(String err){
        Toast.makeText(getContext().getApplicationContext(), err, Toast.LENGTH_LONG).show();
    }

    boolean saveSnapshot(String fileName, boolean bSqvimg){
        boolean bRet = true;
        // A kept raw frame is written as is. With bSqvimg, a media record is added and a toast
        // shows sb, which starts as the saved-snapshot text and is passed to saveImageFile.
        if(frameData!=null && frameData.length > 32){
            byte[] imgData = frameData;
            if(bSqvimg){
                StringBuffer sb = new StringBuffer(256);
                sb.append(getResources().getString(R.string.strinfo_SnapshotSave));

                if(sdCardTool.saveImageFile(fileName, imgData, imgData.length, sb, true, camera.getUid())){
                    BeanMediaRec mrec = new BeanMediaRec();
                    mrec.SetupNewImageSnapshotJPG(fileName, camera.getCamBean());
                    DBCamStore.getInstance(getContext()).insertMediaRec(mrec);
                    showToast(sb.toString());
                }else bRet = false;
            }else bRet = sdCardTool.saveImageFile(fileName, imgData, imgData.length, null, true, camera.getUid());
        }else if (camera!=null){
            boolean bSaved;
            // With the hardware decoder the surface writes the file and refreshPreview is
            // scheduled 2.5 s later. bRet stays true in this branch; bSaved only decides the
            // record and toast.
            if(nvcP2PComm.isH264HWdecoder()){
                bSaved = liveSurface.saveSnapshot( fileName);
                Message msg = Message.obtain();
                msg.what = MSG_REFRESH_PREVIEW;
                uiHandler.sendMessageDelayed(msg, 2500);
            }else bSaved = camera.saveSnapshot( fileName);
            if(bSqvimg && bSaved){
                BeanMediaRec mrec = new BeanMediaRec();
                mrec.SetupNewImageSnapshotJPG(fileName, camera.getCamBean());
                DBCamStore.getInstance(getContext()).insertMediaRec(mrec);
                showToast(getResources().getString(R.string.strinfo_SnapshotSave));
            }
        }else bRet = false;
        return bRet;
    }
    /**
     * Reloads the camera's stored snapshot into the image, shows the image over the surface and
     * refreshes the camera list when CamListActivity has an instance.
     */
    void refreshPreview(){
        if(camera == null){
            liveImage.setImageBitmap(null);
            setShowLive(true);
        }else {
            camera.reloadSnapshot();
            liveImage.setImageBitmap(camera.getSnapshotBitmap());
            setShowLive(true);
            CamListActivity act = CamListActivity.getInstance();
            if(act!=null){
                act.refreshCamList();
            }
            setShowLive(true);
        }
    }

    public void stopLive(){
        if(camera!=null ){
            // Acts only while the camera plays or a start was accepted, and resets the voice icon
            // to off.
            if(camera.isPlaying() || liveActive) {
                hideLoading();
                liveActive = false;
                voiceButton.setImageResource(R.drawable.tool_voc0);
                camera.closeDataChannel(true);
                if(sdCardTool.isSDCardReady()){
                    if(camera!=null) {
                        String fileName = sdCardTool.getLogoPath(camera.getUid());
                        // Saves the logo without a media record. On the software path the file
                        // becomes the camera snapshot and shows at once; on the surface path the
                        // refresh comes from the message saveSnapshot posts.
                        if(saveSnapshot( fileName, false)){
                            if(!nvcP2PComm.isH264HWdecoder()){
                                camera.setSnapshotPath( fileName);
                                CamListActivity act = CamListActivity.getInstance();
                                if(act!=null){
                                    act.refreshCamList();
                                }
                                liveImage.setImageBitmap(camera.getSnapshotBitmap());
                                setShowLive(true);
                            }
                        }
                    }
                }
                liveSurface.stopPlayback();
                System.gc();
            }
        }
    }

    /**
     * Returns true when the camera already plays or media was requested. An error code always
     * toasts; offline status toasts only when realShow is set.
     */
    public boolean startLive(boolean realShow, boolean bVoc){
        boolean bRet = false;
        if(camera!=null) {
            if(camera.isPlaying())
                bRet = true;
            else if (camera.getErrorCode() != 0)
                showToast(camera.getStatusText());
            else if (!camera.isOnline()) {
                if (realShow) {
                    showToast(camera.getStatusText());
                }
            } else {
                // Audio is requested when the camera already receives it or the caller asks for
                // it.
                boolean vbVoc = (camera.isAudioRecving() || bVoc) ? true : false;
                showLoading();
                camera.setRenderIndex( liveSurface.getRenderIndex());
                // With no link yet, the camera reconnects instead of requesting media, and
                // liveActive stays false.
                if(camera.getLinkState() < 1 && camera.getLinkState() < 1){
                    if(realShow)  showToast(getResources().getString(R.string.stralm_network_timeout));
                    camera.reconnect();
                }else {
                    liveSurface.pauseRender();
                    // Media starts with audio when voice is on; the voice button icon follows it.
                    if(!camera.setStreamRecv( true, vbVoc)){
                        if(realShow)  showToast(getResources().getString(R.string.stralm_RequMediaErr));
                        camera.reconnect();
                    }else{
                        if(vbVoc)
                            voiceButton.setImageResource(R.drawable.tool_voc1);
                        else voiceButton.setImageResource(R.drawable.tool_voc0);
                        // From here onFrameData accepts frames, and the add (play) button stays
                        // hidden while live.
                        liveActive = true;
                        addButton.setVisibility(GONE);
                        bRet = true;
                    }
                }
            }
        }
        return bRet;
    }

    public void updateControls() {

        liveImage.setBackgroundColor(Color.WHITE);
        if(camera == null){
            liveImage.setImageBitmap(null);
            liveImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            liveSurface.pauseRender();
            liveSurface.invalidate();
            addButton.setImageResource(R.drawable.btn_add_w);
            addButton.setVisibility(VISIBLE);
            infoButton.setVisibility(GONE);
            voiceButton.setVisibility(GONE);
            // liveShown is cleared first so that setShowLive(true) always acts and brings the
            // image back over the surface.
            liveShown = false;
            setShowLive(true);
        }
        else{
            liveActive = (camera!=null && camera.isPlaying()) ? true : false;
            liveImage.setImageBitmap(camera.getSnapshotBitmap());
            if(!liveActive){
                liveShown = false;
                setShowLive(true);
            }
            addButton.setImageResource(R.drawable.btn_play_w);
            if(!liveActive)
                addButton.setVisibility(VISIBLE);
            else addButton.setVisibility(GONE);
            infoButton.setVisibility(VISIBLE);
            if(camera!=null) {
                if (!camera.devInfo.isSupportCamFunMic()) {
                    voiceButton.setVisibility(GONE);
                }else voiceButton.setVisibility(VISIBLE);
            }
        }
    }

    public void hideInfoButton() {
        infoButton.setVisibility(GONE);
    }

    public boolean setCamera(String camID) {
        // The camera is replaced only when none is set or the uid differs, ignoring case; a
        // replacement stops the old live view first. Always returns true.
        if((camera == null) || !camera.getUid().equalsIgnoreCase(camID)) {
            stopLive();
            camera = CamManager.getInstance().findCamByUid(camID);
            if(camera !=null){
                camera.loadDevInfo();
            }
            updateControls();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, every click is ignored, the voice button included.
        if(listener!=null){
            if( v == addButton){
                listener.onAddClick(this);
            }else if(v==infoButton){
                listener.onInfoClick(this);
            }else if(v==liveImage || v==liveSurface) {
                // The first click reports a single tap at once; a second within 200 ms reports a
                // double tap and resets the timer, so a double tap always comes after a single
                // tap.
                if(System.currentTimeMillis()-lastClickTime <200){
                    lastClickTime = 0;
                    listener.onDoubleTap(this);
                }else {
                    lastClickTime = System.currentTimeMillis();
                    listener.onSingleTap(this);
                }

            }else if(v==voiceButton) {
                if(camera!=null && camera.isOnline()) {
                    if (camera.isAudioRecving()) setVoice(false);
                    else setVoice(true);
                }
            }
        }
    }
    private void setVoice(boolean bChecked){
        // The icon changes at once, while setVoiceState runs 20 ms later through uiHandler.
        if(camera!=null && camera.isOnline()) {
            voiceButton.setImageResource(bChecked ? R.drawable.tool_voc1 : R.drawable.tool_voc0);
            Message msg = Message.obtain();
            msg.what = MSG_VOICE_EVENT;
            msg.arg1 = bChecked ? 1 : 0;
            uiHandler.sendMessageDelayed(msg, 20);
            msg = Message.obtain();
        }
    }

    public void handleSingleTap() {
        // Reports a single tap only if one is still pending; a double tap has already cleared
        // lastClickTime.
        if(lastClickTime != 0){
            lastClickTime = 0;
            listener.onSingleTap(this);
        }
    }

    public void setBgSelected( boolean sel){
        if(sel){
            bgLayout.setBackgroundResource(R.color.clr_4view_sel);
        }else bgLayout.setBackgroundResource(R.color.clr_tabbg);
    }

    public void handleFrameMessage(Message msg) {
        hideLoading();
        // Loading is hidden even when live has stopped. Frame bytes are stored only when either
        // arg is nonzero, and the MSG_FRAME that onFrameData posts carries zeros.
        if(!liveActive)  return;

        if(msg.arg1 !=0 || msg.arg2 !=0) {
            this.frameData = (byte[])(msg.obj);

        }
    }

    /**
     * Message ids handled by uiHandler.
     */
    static final int MSG_FRAME = 0x01;
    static final int MSG_LIVE_SHOW = 0x05;
    static final int MSG_SINGLE_TAP_HANDLE = 0x04;
    static final int MSG_REFRESH_PREVIEW = 0x06;
    static final int MSG_VOICE_EVENT = 0x07;

    /**
     * true shows the snapshot image and hides the surface, false does the reverse; nothing happens
     * when the state is unchanged.
     */
    void setShowLive( boolean live){
        if( this.liveShown != live) {
            this.liveShown = live;
            liveImage.setVisibility( this.liveShown?VISIBLE:GONE);
            liveSurface.setVisibility( this.liveShown?GONE:VISIBLE);
        }
    }

    /**
     * Runs view changes posted by onFrameData, setVoice and saveSnapshot on the thread whose
     * looper created the view.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
               case MSG_LIVE_SHOW:
                    setShowLive(false);
                    break;
               case MSG_SINGLE_TAP_HANDLE:
                   handleSingleTap();
                   break;
               case MSG_REFRESH_PREVIEW:
                   refreshPreview();
                   break;
                case MSG_FRAME:
                    handleFrameMessage(msg);
                    break;
                case MSG_VOICE_EVENT:
                    setVoiceState(msg.arg1);
                    break;
            }
        }
    };

    public boolean onFrameData(long MediaID, int FrameType, int FrameNo, int Width, int Height, int DecodeMode, byte[] arrFrameBuff, int DataLen, byte[] bProfile, byte[] headData){
        boolean bRet = false;
        // Frames are taken only while live and only for this camera's handle; anything else
        // returns false.
        if(liveActive && camera!=null) {
            if(camera.getHandle()!=MediaID)
                return bRet;
            boolean bReady = true;
            streamType = DecodeMode;
            if(arrFrameBuff!=null) {
                // The surface is resized only when the frame size changes.
                if(Width != videoWidth || Height != videoHeight){
                    liveSurface.setFrameSize(Width, Height);
                    videoWidth = Width;
                    videoHeight = Height;
                }
                // While the image is shown, every frame posts MSG_LIVE_SHOW until the handler has
                // swapped to the surface.
                if(liveShown) {
                    Message msg = Message.obtain();
                    msg.what = MSG_LIVE_SHOW;
                    msg.arg1 = Width;
                    msg.arg2 = Height;
                    msg.obj = null;
                    uiHandler.sendMessage(msg);
                }
                // streamType 1 frames are kept for snapshots and fed to the surface. Otherwise, an
                // empty buffer or profile data triggers a redraw, and frames are decoded only with
                // the hardware decoder, with readiness taken from hasPicture.
                if(streamType==1){
                    bReady = true;
                    frameData = arrFrameBuff;
                    liveSurface.feedFrame( frameData);
                }else{
                    if(arrFrameBuff.length==0 || (bProfile !=null && bProfile.length>0)){
                        liveSurface.redraw();
                        camera.setRenderIndex( liveSurface.getRenderIndex());
                    } else if(arrFrameBuff!=null && arrFrameBuff.length>0 && nvcP2PComm.isH264HWdecoder()){
                        liveSurface.decodeFrame( arrFrameBuff, FrameNo, MediaID);
                        bReady = liveSurface.hasPicture();
                    }
                }
                // The first ready frame while loading posts MSG_FRAME, which hides the progress
                // bar.
                if(loading && bReady){
                    Message msg = Message.obtain();
                    msg.what = MSG_FRAME;
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    msg.obj = null;
                    uiHandler.sendMessage(msg);
                }
            }

            bRet = true;
        }
        return bRet;
    }
    @Override
    public boolean onTap(int Tapx1, int Tapy1, int Tapx2, int Tapy2) {
        // Taps from the GL surface use the same click path, including the 200 ms double-tap check.
        onClick(liveSurface);
        return false;
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        return false;
    }

    public long getCameraHandle(){
        // 0 when no camera is set.
        return camera==null ? 0 : camera.getHandle();
    }

    @Override
    public boolean onDoubleTapped() {
        return true;
    }
}
