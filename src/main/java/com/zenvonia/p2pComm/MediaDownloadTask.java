/*
 * Tracks one file download from a camera through nvcP2PComm and keeps its database record in step.
 * buildMediaRec creates and inserts the record, the constructor reads it back, and start registers
 * the transfer with the native layer once. onDownloadEvent stores each reported state and
 * position, and on event 2 marks the record downloaded and saves it. removeDownload cancels the
 * transfer and deletes the record.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class MediaDownloadTask {
    private CamDevice cam;
    private BeanMediaRec media;
    private volatile int progress;
    // -2 until the download has been queued
    private volatile int state;
    private int fileSize;
    private String srcPath;
    private String mediaPath;

    /**
     * buildMediaRec stores the source path in the camera-name field and the file size in the SevID
     * field, so both are read back from there.
     */
    public MediaDownloadTask(CamDevice pCam, BeanMediaRec rec){
        cam = pCam;
        srcPath = rec.getCamName();
        mediaPath = rec.getMediaPath();
        fileSize = rec.getSevID();
        progress = 0;
        state = -2;
        media = rec;
    }

    public boolean isNamed(String path){
        return srcPath.equals(path);
    }

    public String getSrcPath(){return srcPath;}
    public String getMediaPath(){return mediaPath;}
    public int getProgress(){return progress;}
    public int getFileSize(){return fileSize;}
    public int getState(){return state;}

    /**
     * Any state above -2 means the file was already queued, so it returns true without adding it
     * again. A nonzero native result leaves the state at -2, so start can be retried.
     */
    public boolean start(){
        if(state > -2){
            return true;
        }
        if( 0 == nvcP2PComm.addDownloadFile(cam.getHandle(), getSrcPath(), getMediaPath(), getProgress(), getFileSize())){
            state = -1;
            return true;
        }
        return false;
    }

    /**
     * The raw event code overwrites state. On event 2 the record's name field switches from source
     * path to camera name and the size field becomes 0; srcPath and fileSize here keep their old
     * values.
     */
    public void onDownloadEvent(String path, int event, int pos, int sevid) {
        state = event;
        progress = pos;
        if (state == 2) {
            Log.d("P2PCam", String.format("DownEvent %s Pos %d, Event:%d", getSrcPath(), pos+sevid, event));
            media.setCamName(cam.getName());
            media.setPHID(0);
            media.setSevID(0);
            media.setStatus(BeanMediaRec.REC_DOWNLOAD_OK);
            DBCamStore.getInstance().saveMediaRec(media);
        }
    }

    /**
     * Cancels by destination path and deletes the row by the id set in buildMediaRec.
     */
    public void removeDownload(){
        nvcP2PComm.delDownloadFile(cam.getHandle(), getMediaPath());
        DBCamStore.getInstance().deleteMediaRec(media.getMDID());
    }

    /**
     * The record is inserted with MDID 0 and then takes the id returned by the insert, narrowed to
     * int.
     */
    public static BeanMediaRec buildMediaRec(CamDevice cam, P2PDataRecFileItem item){
        SDCardTool sdctl = new SDCardTool(CamManager.appContext);
        BeanMediaRec rec = new BeanMediaRec();
        rec.setCamID(cam.getCamId());
        rec.setCamName(item.NamePath);
        rec.setMDID(0);
        rec.setMediaFormat(BeanMediaRec.MEDIA_TYPE_ASF);
        rec.setMediaType(BeanMediaRec.REC_TYPE_SDDOWNLOAD);
        rec.setMediaPath(sdctl.getRecordFilePath(cam.getUid(), item.NamePath));
        rec.setStatus(BeanMediaRec.REC_DOWNLOAD_RUN);
        rec.setSevID(item.Size);
        rec.setPHID(0);
        rec.setMediaTime(BeanAlamRec.TransCTimeIntToTimeStr(item.RecStart, false),
                BeanAlamRec.TransCTimeIntToDate(item.RecStart));
        rec.setMDID((int)DBCamStore.getInstance().insertMediaRec(rec));
        return rec;
    }
}
