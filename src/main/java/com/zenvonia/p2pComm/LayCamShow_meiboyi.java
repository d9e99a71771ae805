/*
 * Shows one camera in a screen tile: a still snapshot image, a GL video surface, a progress bar
 * and add/info buttons, all inside one FrameLayout. setCamera binds a CamDevice by uid, and
 * updateViewState sets up the tile for it. startPlayback asks the camera for its stream;
 * onFrameData then takes frames, feeds the GL view and posts messages to uiHandler so that view
 * changes run on the thread that built the view. stopPlayback closes the channel and saves the
 * last cached frame as the camera's preview. Taps on the image or surface are split into single
 * and double clicks with a 200 ms timer and passed to the ShowCallback.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CamShow4Activity_Meiboyi;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

public class LayCamShow_meiboyi extends FrameLayout implements View.OnClickListener, GLESMyCamView.TouchListener
{
    // Child views
    public ImageView inforButton, addButton, liveImage;
    public FrameLayout bgLayout;
    public ProgressBar progressBar;
    private GLESMyCamView glesCamView;
    private SDCardTool sdCardTool;

    // State
    public boolean playReady = false;
    /**
     * Most recent frame, kept for snapshots; it is set from decoded frames or MSG_FRAME_REPORT
     * objects and cleared when setCamera switches cameras.
     */
    private byte[] lastFrame = null;
    /**
     * Size last passed to glesCamView.setFrameSize; onFrameData compares each frame against it so
     * the GL view is resized only when the size changes.
     */
    int renderWidth = 0, renderHeight = 0;
    int decodeMode = 0;
    /**
     * Time of a first tap that may still become a double click; 0 means no click is pending.
     */
    long lastClickTime = 0;
    /**
     * True while the still image is shown and the GL surface hidden; setPlaceholderVisible only
     * swaps the views when the requested state differs from this flag.
     */
    boolean showPlaceholder = true;
    /**
     * Mirrors the progress bar; onFrameData posts MSG_FRAME_REPORT only while it is true.
     */
    boolean progressVisible = false;

    // External
    public LayCamShow_meiboyi.ShowCallback callback = null;
    public CamDevice camInfo = null;
    /**
     * Set when a stream request succeeds and cleared by stopPlayback; onFrameData and
     * handleFrameMessage ignore frames while it is false.
     */
    public boolean isPlaybackMode = false;
    /**
     * Position of this tile; updateViewState shows the add button instead of a camera for any
     * value above 0.
     */
    public int renderIndex = 0;

    private boolean saveFlag = false;

    /**
     * Receives the tile's clicks; onClick calls it only when callback is set, and the boolean
     * results are not read here.
     */
    public interface ShowCallback {
        public boolean onInfoClick(LayCamShow_meiboyi showLayout);
        public boolean onAddClick(LayCamShow_meiboyi showLayout);
        public boolean onDoubleClick(LayCamShow_meiboyi showLayout);
        public boolean onSingleClick(LayCamShow_meiboyi showLayout);
    }

    /**
     * Inflates the layout into this view, wires the four clickable views to onClick and routes GL
     * touch events here, with rendering paused and gestures off; setCamera at the end lets
     * updateViewState set the buttons and images.
     */
    public LayCamShow_meiboyi(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lay_cam_show_meiboyi, this);

        sdCardTool = new SDCardTool(this.getContext());

        bgLayout = (FrameLayout) this.findViewById(R.id.layShowBG);
        liveImage = (ImageView) this.findViewById(R.id.imgLive);
        glesCamView = (GLESMyCamView) this.findViewById(R.id.surfaceLive);
        progressBar = (ProgressBar) this.findViewById(R.id.progBar);
        inforButton = (ImageView) this.findViewById(R.id.imgBtnInfor);
        addButton = (ImageView) this.findViewById(R.id.imgBtnAdd);

        addButton.setOnClickListener(this);
        inforButton.setOnClickListener(this);
        liveImage.setOnClickListener(this);
        glesCamView.setOnClickListener(this);

        glesCamView.pauseRender();
        glesCamView.setGestureEnabled(false);
        glesCamView.listener = this;

        hideProgress();
        setCamera("");
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressVisible = true;
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
        progressVisible = false;
    }

    public GLESMyCamView getGLESCamView() { return glesCamView; }

    public void setRenderIndex(int index) {
        renderIndex = index;
        // The GL view gets the index plus one, so tile 0 is 1 there.
        glesCamView.setRenderIndex(index + 1);
    }

    void showToast(String str)
    {
        Toast.makeText(this.getContext().getApplicationContext(), str, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes a snapshot to path and returns whether it worked. A cached frame longer than 32 bytes
     * is saved through SDCardTool; otherwise the camera saves it, and with the hardware decoder
     * the GL view saves too and a preview refresh is scheduled. With bShowTip a successful save is
     * also added to the media database and shown in a toast; false is the silent path stopPlayback
     * uses for the preview image. With neither a cached frame nor a camera it returns false.
     */
    public boolean saveSnapshot(String path, boolean bShowTip)
    {
        boolean bRet = true;

        if ((lastFrame != null) && (lastFrame.length > 32)) {
            byte[] data = lastFrame;
            if (!bShowTip) {
                // Quick save operation (no UI feedback)
                bRet = sdCardTool.saveImageFile(path, data, data.length, null, true, camInfo.getUid());
            } else {
                // The buffer starts with the saved-snapshot text, is handed to saveImageFile, and
                // its final content is what the toast shows.
                StringBuffer strParam = new StringBuffer(256);
                strParam.append(getResources().getString(R.string.strinfo_SnapshotSave));

                bRet = sdCardTool.saveImageFile(path, data, data.length, strParam, true, camInfo.getUid());
                if (bRet) {
                    BeanMediaRec db_media = new BeanMediaRec();
                    db_media.SetupNewImageSnapshotJPG(path, camInfo.getCamBean());

                    DBCamStore cdb = DBCamStore.getInstance(this.getContext());
                    cdb.insertMediaRec(db_media);

                    showToast(strParam.toString());
                }
            }
        } else if (camInfo != null) {
            // Fallback: capture from decoder/camera directly
            if (nvcP2PComm.isH264HWdecoder()) {
                glesCamView.saveSnapshot(path);

                // MSG_TAKEPICTURE_REFRESH reloads the preview 2500 ms after the GL view's save.
                Message msg = Message.obtain();
                msg.what = MSG_TAKEPICTURE_REFRESH;
                uiHandler.sendMessageDelayed(msg, 2500);
            }

            // The camera's own save runs on both decoder paths, and its result alone sets bRet.
            bRet = camInfo.saveSnapshot(path);
            if (bRet && bShowTip) {
                BeanMediaRec db_media = new BeanMediaRec();
                db_media.SetupNewImageSnapshotJPG(path, camInfo.getCamBean());

                DBCamStore cdb = DBCamStore.getInstance(this.getContext());
                cdb.insertMediaRec(db_media);

                if (!saveFlag) {
                    sdCardTool.addMediaFile(path, camInfo.getUid(), 1);
                } else {
                    File f = new File(path);
                    sdCardTool.addMediaFile(path, camInfo.getUid(), 1);
                }

                showToast(getResources().getString(R.string.strinfo_SnapshotSave));
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Message codes for uiHandler; onFrameData and onClick post them.
     */
    static final int MSG_FRAME_REPORT = 1;
    static final int MSG_SHOW_PREVIEW = 5;
    static final int MSG_TAKEPICTURE_REFRESH = 6;
    static final int MSG_DOUBLE_CLICK = 4;

    /**
     * Built without a Looper argument, so it runs on the thread that constructs the view; frame
     * callbacks post here so the views are only touched on that thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FRAME_REPORT:
                    handleFrameMessage(msg);
                    break;
                case MSG_DOUBLE_CLICK:
                    notifyPendingClick();
                    break;
                case MSG_TAKEPICTURE_REFRESH:
                    refreshPreview();
                    break;
                case MSG_SHOW_PREVIEW:
                    setPlaceholderVisible(false);
                    break;
            }
        }
    };

    /**
     * Reloads the camera's stored snapshot into the image, shows it and asks the camera list, if
     * one exists, to refresh; with no camera it clears the image.
     */
    void refreshPreview()
    {
        if (camInfo == null) {
            liveImage.setImageBitmap(null);
            setPlaceholderVisible(true);
        } else {
            camInfo.reloadSnapshot();
            liveImage.setImageBitmap(camInfo.getSnapshotBitmap());
            setPlaceholderVisible(true);

            CamListActivity camList = CamListActivity.getInstance();
            if (camList != null)
                camList.refreshCamList();

            setPlaceholderVisible(true);
        }
    }

    /**
     * Does nothing unless a camera is set and either it or this tile is marked playing. Clears
     * both flags, closes the data channel, and when storage is ready saves the last frame as the
     * camera's logo image; that image becomes the camera's preview only when the hardware decoder
     * is not in use.
     */
    public void stopPlayback()
    {
        if (camInfo != null && (camInfo.isPlaying() || isPlaybackMode)) {
            isPlaybackMode = false;

            camInfo.setPlaying(false);
            camInfo.closeDataChannel(true);

            hideProgress();

            // Save the last frame as the camera's preview image
            if (sdCardTool.isSDCardReady() && (camInfo != null)) {
                String path = sdCardTool.getLogoPath(camInfo.getUid());
                if (saveSnapshot(path, false) && !nvcP2PComm.isH264HWdecoder()) {
                    camInfo.setSnapshotPath(path);

                    CamListActivity camList = CamListActivity.getInstance();
                    if (camList != null)
                        camList.refreshCamList();

                    liveImage.setImageBitmap(camInfo.getSnapshotBitmap());
                    setPlaceholderVisible(true);
                }
            }

            glesCamView.stopPlayback();
            System.gc();
        }
    }

    /**
     * Returns true if the camera is already playing or the stream request succeeds. Checks run in
     * order: an error code (toasted even without bShowTip), offline state, then a link state below
     * 1. A weak link or a failed stream request also calls camInfo.reconnect. On success the tile
     * enters playback mode with playReady cleared, which lets onFrameData start drawing, and the
     * add button is hidden.
     */
    public boolean startPlayback(boolean bShowTip)
    {
        boolean bRet = false;

        if (camInfo != null) {
            if (camInfo.isPlaying()) {
                // Already playing
                bRet = true;
            } else if (camInfo.getErrorCode() != 0) {
                showToast(camInfo.getStatusText());
            } else if (!camInfo.isOnline()) {
                if (bShowTip)
                    showToast(camInfo.getStatusText());
            } else if ((camInfo.getLinkState() < 1) && (camInfo.getLinkState() < 1)) {
                if (bShowTip)
                    showToast(getResources().getString(R.string.stralm_network_timeout));
                camInfo.reconnect();
            } else {
                // Request media
                glesCamView.pauseRender();

                // The spinner stays up until handleFrameMessage runs for a shown frame.
                showProgress();

                if (!camInfo.setStreamRecv(true, false)) {
                    if (bShowTip)
                        showToast(getResources().getString(R.string.stralm_RequMediaErr));
                    camInfo.reconnect();
                } else {
                    isPlaybackMode = true;
                    playReady = false;
                    addButton.setVisibility(View.GONE);
                    if (CamShow4Activity_Meiboyi.getInstance() != null)
                        CamShow4Activity_Meiboyi.isSnapshoting = false;
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Sets the tile up for its camera and index. With no camera or an index above 0 it shows a
     * blank image, a paused GL view and the add icon. Otherwise it follows the camera's playing
     * state: the snapshot is stretched in landscape and fitted in portrait, and an idle camera
     * shows the image with a play button. playReady is set true here, so onFrameData skips frames
     * until startPlayback clears it.
     */
    public void updateViewState()
    {
        liveImage.setBackgroundColor(0xFFFFFFFF);

        if ((camInfo == null) || (renderIndex > 0)) {
            // No camera or not the first view: show the add button
            liveImage.setImageBitmap(null);
            liveImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            glesCamView.pauseRender();
            glesCamView.invalidate();
            addButton.setImageResource(R.drawable.btn_add_w);
            addButton.setVisibility(View.VISIBLE);
            inforButton.setVisibility(View.GONE);

            // Clearing the flag first makes the next call see a change, so the visibilities are
            // applied even if the flag was already true.
            showPlaceholder = false;
            setPlaceholderVisible(true);
        } else {
            if (CamShow4Activity_Meiboyi.getInstance() != null) {
                CamShow4Activity_Meiboyi.isSnapshoting = false;
                CamShow4Activity_Meiboyi camShow = CamShow4Activity_Meiboyi.getInstance();
                Log.i("Show4", "LayCamShow.Refresh.m_bSynH264Snap:" + CamShow4Activity_Meiboyi.isSnapshoting);
            }

            // A tile bound to a camera that is already streaming stays in playback mode.
            isPlaybackMode = camInfo.isPlaying();

            liveImage.setImageBitmap(camInfo.getSnapshotBitmap());

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                liveImage.setScaleType(ScaleType.FIT_XY);
            } else {
                liveImage.setScaleType(ScaleType.FIT_CENTER);
            }

            if (!isPlaybackMode) {
                showPlaceholder = false;
                setPlaceholderVisible(true);
            }

            addButton.setImageResource(R.drawable.btn_play_w);
            playReady = true;

            if (!isPlaybackMode) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
            }
            inforButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when no camera is set or the uid differs, ignoring case: the old stream is stopped
     * and the cached frame dropped before the new camera is looked up. updateViewState also
     * handles a null camInfo. Always returns true.
     */
    public boolean setCamera(String strUid)
    {
        if ((camInfo == null) || (!camInfo.getUid().equalsIgnoreCase(strUid))) {
            stopPlayback();
            lastFrame = null;
            camInfo = CamManager.getInstance().findCamByUid(strUid);
            updateViewState();
        }

        return true;
    }

    @Override
    public void onClick(View v)
    {
        if (callback != null) {
            if (v == addButton) {
                callback.onAddClick(this);
            } else if (v == inforButton) {
                callback.onInfoClick(this);
            } else if ((v == liveImage) || (v == glesCamView)) {
                // Example: taps at 1000 and 1150 ms give one double click, and the
                // MSG_DOUBLE_CLICK posted for 1200 finds lastClickTime at 0 and sends nothing.
                // Taps at 1000 and 1300 ms give two single clicks, since the first message clears
                // the time at 1200.
                if ((System.currentTimeMillis() - lastClickTime) < 200) {
                    lastClickTime = 0;
                    callback.onDoubleClick(this);
                } else {
                    lastClickTime = System.currentTimeMillis();
                    uiHandler.sendEmptyMessageDelayed(MSG_DOUBLE_CLICK, 200);
                }
            }
        }
    }

    /**
     * Runs from MSG_DOUBLE_CLICK and reports a single click only if no second tap has reset
     * lastClickTime to 0 in the meantime.
     */
    public void notifyPendingClick()
    {
        if (lastClickTime != 0) {
            lastClickTime = 0;
            callback.onSingleClick(this);
        }
    }

    /**
     * Marks the tile as selected or not by swapping the background color.
     */
    public void setHighlight(boolean bFlag)
    {
        if (bFlag) {
            bgLayout.setBackgroundResource(R.color.clr_4view_sel);
        } else {
            bgLayout.setBackgroundResource(R.color.clr_tabbg);
        }
    }

    /**
     * Always hides the spinner, and stores msg.obj as the last frame only in playback mode with a
     * nonzero arg. onFrameData posts this message with both args 0 and no object, so from there it
     * only hides the spinner.
     */
    public void handleFrameMessage(Message msg)
    {
        hideProgress();

        if (isPlaybackMode) {
            if ((msg.arg1 != 0) || (msg.arg2 != 0)) {
                lastFrame = (byte[]) msg.obj;
            }
        }
    }

    /**
     * Shows exactly one of the still image and the GL surface.
     */
    void setPlaceholderVisible(boolean bVisible)
    {
        if (showPlaceholder != bVisible) {
            showPlaceholder = bVisible;

            liveImage.setVisibility(showPlaceholder ? View.VISIBLE : View.GONE);
            glesCamView.setVisibility(showPlaceholder ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Handles one frame for the camera whose handle equals userValue; it returns true for any such
     * frame in playback mode and false otherwise. A frame is used only while playReady is false
     * and yuvData is non-null: the GL view is resized on a size change, a shown placeholder is
     * swapped for the surface, and the data is drawn according to decodeMode.
     */
    public boolean onFrameData(long userValue, int frameType, int seqNum, int width, int height, int decodeMode, byte[] yuvData, int size, byte[] jsonData, byte[] audioData)
    {
        boolean bRet = false;

        if (isPlaybackMode && (camInfo != null)) {
            if (camInfo.getHandle() != userValue)
                bRet = false;
            else {
                this.decodeMode = decodeMode;

                if ((yuvData != null) && !playReady) {
                    boolean bDoShow = true;

                    // Example: a 1280x720 frame after 640x360 ones calls setFrameSize(1280, 720)
                    // once; later frames of that size skip it.
                    if ((height != renderHeight) || (width != renderWidth)) {
                        glesCamView.setFrameSize(width, height);
                        renderHeight = height;
                        renderWidth = width;
                    }

                    // The flag changes only on the UI thread, so several MSG_SHOW_PREVIEW messages
                    // may be posted before it flips; setPlaceholderVisible ignores the repeats.
                    if (showPlaceholder) {
                        Message msg = Message.obtain();
                        msg.what = MSG_SHOW_PREVIEW;
                        msg.arg1 = width;
                        msg.arg2 = height;
                        msg.obj = null;
                        uiHandler.sendMessage(msg);
                    }

                    // A decodeMode of 1 marks an already decoded frame: it is cached for snapshots
                    // and drawn directly.
                    if (this.decodeMode == 1) {
                        lastFrame = yuvData;
                        glesCamView.feedFrame(yuvData);
                    } else if ((yuvData.length == 0) || ((jsonData != null) && (jsonData.length > 0))) {
                        // No new video data: redraw
                        glesCamView.redraw();
                        camInfo.setRenderIndex(glesCamView.getRenderIndex());
                    } else if ((yuvData != null) && (yuvData.length > 0) && nvcP2PComm.isH264HWdecoder()) {
                        // Hardware H264 decode
                        glesCamView.decodeFrame(yuvData, seqNum, userValue);
                        // With hardware decoding the spinner is hidden only once the GL view
                        // reports a picture; the other paths leave bDoShow true.
                        bDoShow = glesCamView.hasPicture();
                    }

                    if (progressVisible && bDoShow) {
                        Message msg = Message.obtain();
                        msg.what = MSG_FRAME_REPORT;
                        msg.arg1 = 0;
                        msg.arg2 = 0;
                        msg.obj = null;
                        uiHandler.sendMessage(msg);
                    }
                }

                // Frames skipped because playReady is set still return true.
                bRet = true;
            }
        }

        return bRet;
    }

    @Override
    public boolean onDoubleTapped() {
        return true;
    }

    @Override
    public boolean onTap(int dx, int dy, int xPixels, int yPixels) {
        // A GL tap goes through onClick, so it uses the same single/double timing as a tap on the
        // image.
        onClick(glesCamView);
        return false;
    }

    @Override
    public boolean onTouchDown(int dx, int dy) {
        return false;
    }

    /**
     * Hides the add button for any index other than 0, and only while it is showing.
     */
    public void hideAddButton(int index) {
        if ((index != 0) && (addButton.getVisibility() == View.VISIBLE)) {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the play icon back on the add button.
     */
    public void resetPlayIcon() {
        addButton.setImageResource(R.drawable.btn_play_w);
    }
}
