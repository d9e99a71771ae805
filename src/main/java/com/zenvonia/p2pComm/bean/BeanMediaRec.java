/*
 * Holds one saved media item, either a snapshot or a recording, with its time kept as display text
 * and as a Date. ReadMediaRecFromDB fills it from the current cursor row. SetupNewImageSnapshotJPG
 * and SetupNewRecordAsf prepare a new, not yet stored item from a BeanCam and stamp it with the
 * current time. The Date can also be moved, and read back as whole seconds, through
 * setMediaTimeValue and getRecTimeValue.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BeanMediaRec implements Serializable{
    public static final int REC_DOWNLOAD_RUN = 0;
    public static final int REC_DOWNLOAD_OK = 1;

    public static final int REC_TYPE_SNAPSHOT = 0;
    public static final int REC_TYPE_RECORD = 1;
    public static final int REC_TYPE_SDDOWNLOAD = 2;

    public static final int MEDIA_TYPE_JPG = 0;
    public static final int MEDIA_TYPE_ASF = 1;
    public static final int MEDIA_TYPE_MP4 = 2;



    private int mdId;
    private int camId;
    private String camName;
    private String mediaPath;
    private String mediaTime;
    private int mediaType;
    private int mediaFormat;
    private int status;
    private int phId;
    private int sevId;


    public int tag;

    /**
     * recTime starts at the moment of construction, so a record read with rec_time_vlu 0 keeps
     * that time.
     */
    public BeanMediaRec() {
        recTime = new Date();
        mdId = 0;
        camId = 0;
        camName = "";
        mediaPath = "";
        mediaTime = "";
        mediaType = REC_TYPE_SNAPSHOT;
        mediaFormat = MEDIA_TYPE_JPG;
        status = REC_DOWNLOAD_RUN;
        phId = 0;
        sevId = 0;
        tag = 0;
    }

    public static BeanMediaRec ReadMediaRecFromDB(Cursor cursor) {
        BeanMediaRec recFile = new BeanMediaRec();
        recFile.setMDID(cursor.getInt(cursor.getColumnIndex("mdid")));
        recFile.setCamID(cursor.getInt(cursor.getColumnIndex("camid")));
        recFile.setCamName(cursor.getString(cursor.getColumnIndex("cam_name")));
        recFile.setMediaPath(cursor.getString(cursor.getColumnIndex("rec_path")));
        // rec_time_vlu is seconds since 1970 and is applied only when nonzero. The string setter
        // then passes the same Date object back, so the value just set is kept.
        long timeV = cursor.getLong(cursor.getColumnIndex("rec_time_vlu"));
        if(timeV != 0) recFile.setMediaTimeValue(timeV);
        recFile.setMediaTime(cursor.getString(cursor.getColumnIndex("rec_time")), recFile.recTime);
        recFile.setMediaType(cursor.getInt(cursor.getColumnIndex("rec_type")));
        recFile.setMediaFormat(cursor.getInt(cursor.getColumnIndex("format_type")));
        recFile.setStatus(cursor.getInt(cursor.getColumnIndex("rec_status")));
        recFile.setPHID(cursor.getInt(cursor.getColumnIndex("rec_phid")));
        recFile.setSevID(cursor.getInt(cursor.getColumnIndex("rec_sevid")));
        return recFile;
    }

    private Date recTime;
    /**
     * Default date/time format of the current locale, used only for the text written by
     * setMediaTimeNow.
     */
    private SimpleDateFormat timeFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();

    public int getMDID() {
        return mdId;
    }

    public void setMDID(int mdid) {
        this.mdId = mdid;
    }

    public int getCamID() {
        return camId;
    }

    public void setCamID(int cid) {
        this.camId = cid;
    }

    public String getCamName() {
        return camName;
    }

    public void setCamName(String cidName) {
        this.camName = cidName;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mpath) {
        this.mediaPath = mpath;
    }

    public String getMediaTime() {
        return mediaTime;
    }

    public void setMediaTime(String mdtime, Date t) {
        this.mediaTime = mdtime;
        this.recTime = t;
    }

    public void setMediaTimeNow() {
        // Two separate new Date() calls are made, so the text and recTime can differ by a few
        // milliseconds.
        this.mediaTime = timeFormat.format(new Date());
        this.recTime = new Date();
    }

    /**
     * Changes the existing Date in place, so a Date obtained earlier from getRecTime moves with
     * it. Example: 1,700,000,000 becomes 1,700,000,000,000 ms.
     */
    public void setMediaTimeValue(long tl){
        recTime.setTime(1000l * tl );
    }

    public long getRecTimeValue()
    {
        // Integer division drops the milliseconds: 1,700,000,000,999 ms gives 1,700,000,000.
        return recTime.getTime()/1000l;

    }

    public Date getRecTime(){
        return recTime;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mtype) {
        this.mediaType = mtype;
    }

    public int getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormat(int mformat) {
        this.mediaFormat = mformat;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int mstatus) {
        status = mstatus;
    }

    public int getPHID() {
        return phId;
    }

    public void setPHID(int phId) {
        this.phId = phId;
    }

    public int getSevID() {
        return sevId;
    }

    public void setSevID(int sevId) {
        this.sevId = sevId;
    }

    /**
     * An mdId of 0 means the record is not yet stored, so such records count as neither snapshot
     * nor recording.
     */
    public boolean ISSnapshot(){
        if(mdId == 0)return  false;
        if(mediaType  == REC_TYPE_SNAPSHOT)return true;
        return  false;
    }

    public boolean ISRecord(){
        if(mdId == 0)return  false;
        if(mediaType  == REC_TYPE_RECORD)return true;
        return  false;
    }


    /**
     * Resets the ids and status so the item looks new and still downloading, then copies the
     * camera's id and name.
     */
    public void  SetupNewImageSnapshotJPG(String mPathName, BeanCam cam){
        mdId = 0;
        camId = cam.getID();
        camName = cam.getName();
        mediaFormat = MEDIA_TYPE_JPG;
        mediaPath = mPathName;
        status = REC_DOWNLOAD_RUN;
        mediaType =REC_TYPE_SNAPSHOT;
        phId  = 0;
        sevId = 0;
        setMediaTimeNow();
    }

    public void  SetupNewRecordAsf(String mPathName, BeanCam cam){
        mdId = 0;
        camId = cam.getID();
        camName = cam.getName();
        mediaFormat = MEDIA_TYPE_ASF;
        mediaPath = mPathName;
        status = REC_DOWNLOAD_RUN;
        mediaType =REC_TYPE_RECORD;
        phId  = 0;
        sevId = 0;
        setMediaTimeNow();
    }

}
