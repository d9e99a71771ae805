/*
 * Holds one alarm record loaded from a database row. Its time is kept both as text and as whole
 * seconds since 1970, and its flags are packed into almStatus. ReadAlarmRecFromDB fills a record
 * from the current cursor row. getRecDate turns whichever time form is present into a Date and
 * caches it, and the static helpers turn a seconds value into a Date or into text. The status
 * helpers read and set single bits, so one int carries both read state and image-check state.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import com.zenvonia.p2pComm.tools.DateTimeTools;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BeanAlamRec implements Serializable{
    /**
     * Bits of almStatus: 0x01 marks an unread record, 0x04 records that the image check has run
     * and 0x08 holds its result. 0x08 means nothing unless 0x04 is also set.
     */
    public static final int ALMSTU_NEWREC = 0x01;
    public static final int ALMREC_STU_IMGCHK_MARK = 0x04;
    public static final int ALMREC_STU_IMGCHK_HAVE = 0x08;

	/**
	 * Shared by every call to TransCTimeIntToTimeStr; its time zone is set only once, on the first
	 * non-local call, as guarded by timeZoneSet.
	 */
	public static SimpleDateFormat m_dtfmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    static boolean timeZoneSet = false;
    private int almId;
    private int camId;
    private String camName;
    private String almMsg;
    private String almTime;
    private int almType;
    private int almStatus;
    private String uid;
    private int recId;
    private int sevId;
    private int  almTimeValue;

    private Date recDate;
    private  boolean    haveAlarmImage;


    public BeanAlamRec() {
        almId = 0;
        camId = 0;
        camName = "";
        almMsg = "";
        almTime = "";
        almType = 0;
        almStatus = 0;
        uid = "";
        recId = 0;
        sevId = 0;
        almTimeValue = 0;
        recDate = null;
        haveAlarmImage = false;
    }

    /**
     * Reads the row the cursor is already on and does not move it. Every named column must be in
     * the query, because getColumnIndex gives -1 for a missing one.
     */
    public static BeanAlamRec ReadAlarmRecFromDB(Cursor cursor) {

        BeanAlamRec alamRec = new BeanAlamRec();
        alamRec.setAlmID(cursor.getInt(cursor.getColumnIndex("almid")));
        alamRec.setCamID(cursor.getInt(cursor.getColumnIndex("camid")));
        alamRec.setCamName(cursor.getString(cursor.getColumnIndex("cam_name")));
        alamRec.setAlmMsg(cursor.getString(cursor.getColumnIndex("alm_msg")));
        alamRec.setAlmtime(cursor.getString(cursor.getColumnIndex("alm_time")));
        alamRec.setAlmType(cursor.getInt(cursor.getColumnIndex("alm_type")));
        alamRec.setAlmStatus(cursor.getInt(cursor.getColumnIndex("alm_status")));
        alamRec.setUID(cursor.getString(cursor.getColumnIndex("cam_uid")));
        alamRec.setRECID(cursor.getInt(cursor.getColumnIndex("alm_recid")));
        alamRec.setSevID(cursor.getInt(cursor.getColumnIndex("alm_sevid")));
        alamRec.setAlmTimeVlu(cursor.getInt(cursor.getColumnIndex("alm_time_vlu")));
        return alamRec;
    }

    public int getAlmID() {
        return almId;
    }

    public void setAlmID(int mdid) {
        this.almId = mdid;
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

    public String getAlmMsg() {
        return almMsg;
    }

    public void setAlmMsg(String mpath) {
        this.almMsg = mpath;
    }

    public String getAlmTime() {
        return almTime;
    }

    public void setAlmtime(String mdtime) {
        this.almTime =  mdtime;
    }

    public int getAlmType() {
        return almType;
    }

    public void setAlmType(int mtype) {
        this.almType = mtype;
    }

    public int getAlmStatus() {
        return almStatus;
    }

    public void setAlmStatus(int mstatus) {
        almStatus = mstatus;
    }

    public int getRECID() {
        return recId;
    }

    public void setRECID(int recId) {
        this.recId = recId;
    }

    public int getSevID() {
        return sevId;
    }

    public void setSevID(int sevId) {
        this.sevId = sevId;
    }

    public void setAlmTimeVlu(int l) {
        almTimeValue = l;
    }

    public int getAlmTimeVlu() {
        return almTimeValue;
    }

    /**
     * Tries the cached Date first, then almTimeValue as seconds, then parses almTime, and caches
     * the first hit. Later setter calls therefore do not change the returned Date. Returns null
     * when the value is 0 and the text is null or shorter than two characters.
     */
    public Date getRecDate()
    {
        if(recDate != null) return recDate;
        if(almTimeValue != 0) {
            recDate = TransCTimeIntToDate(almTimeValue);
            return recDate;
        }
        if(almTime != null && almTime.length() > 1) {
            recDate = DateTimeTools.parseDateTime(almTime);
        }
        return recDate;
    }

    public static Date TransCTimeIntToDate(int alm_time_vlu)
    {
        Date tm = new Date();
        // Widening to long before multiplying keeps large values in range: 1,700,000,000 seconds
        // times 1000 overflows an int but fits in a long.
        tm.setTime(1000L * (long)alm_time_vlu);
        return tm;
    }

    public static String TransCTimeIntToTimeStr(int alm_time_vlu, boolean local_format)
    {
        Date tm = new Date();
        tm.setTime(1000L * (long)alm_time_vlu);
        if(local_format) {
            return tm.toLocaleString();
        }
        // The default zone is copied only once, so later changes to the default time zone are not
        // picked up.
        if(!timeZoneSet){
            timeZoneSet = true;
            m_dtfmt.setTimeZone(TimeZone.getDefault());
        }
        return m_dtfmt.format(tm);
    }


    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public boolean isNewRecord() {
        if((almStatus & ALMSTU_NEWREC)>0)return true;
        return  false;
    }

    /**
     * true clears the new bit and false sets it; the other bits of almStatus are kept.
     */
    public void SetRecordReaded(boolean readed) {
        if(readed) almStatus &= ~ALMSTU_NEWREC;
        else almStatus |= ALMSTU_NEWREC;
    }

    //return   0 - no,-1 unchck,1-have
    public int isRecHaveImageData()
    {
        // Example: almStatus 0x0C gives 1, 0x04 gives 0, and 0x08 alone gives -1 because the check
        // mark is missing.
        if((almStatus & ALMREC_STU_IMGCHK_MARK)==0){
            return -1;
        }
        if((almStatus & ALMREC_STU_IMGCHK_HAVE)!=0){
            return 1;
        }
        return 0;
    }

    public void setRecHaveImageData(boolean b) {
        if(b){
            almStatus |= ALMREC_STU_IMGCHK_HAVE;
        }
        else{
            almStatus &= ~ALMREC_STU_IMGCHK_HAVE;
        }
        // The mark bit is always set here, so after any call isRecHaveImageData returns 0 or 1,
        // never -1.
        almStatus |= ALMREC_STU_IMGCHK_MARK;
    }

    public boolean isHaveAlarmImage() {
        return haveAlarmImage;
    }

    public void setHaveAlarmImage(boolean haveAlarmImage) {
        this.haveAlarmImage = haveAlarmImage;
    }


}
