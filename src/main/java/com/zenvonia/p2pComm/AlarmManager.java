/*
 * Turns alarm and doorbell events reported for a camera handle into stored records, saved images
 * and optional notifications. A single shared instance is created by initInstance with an
 * application context; getInstance returns null until then. onAlarm looks up the camera, then
 * saveAlarm reuses or creates a BeanAlamRec through buildAlarmRecord, stores it and any image, and
 * sets alarmIsNew. onAlarm then reads alarmIsNew and lastAlarmTime to decide whether to post a
 * notification. Because camera, lastAlarm, alarmIsNew and lastAlarmTime are instance fields shared
 * across calls, each onAlarm call overwrites the state left by the previous one.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.Log;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.CamAlarmView;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.util.Date;

public class AlarmManager{

    /**
     * Set by saveAlarm only when a record is inserted for the first time; onAlarm may then clear
     * it to hold back a push.
     */
    private boolean alarmIsNew;
    /**
     * Wall-clock milliseconds of the last onAlarm that reached the push check; used for the
     * 20-second suppression window.
     */
    long lastAlarmTime;
    Context context=null;
    SDCardTool sdCard=null;
    private CamDevice camera=null;
    /**
     * Record built by the most recent saveAlarm; pushAlarm reads it straight after.
     */
    private BeanAlamRec lastAlarm=null;

    public static AlarmManager getInstance() {
        return instance;
    }

    private static AlarmManager instance =null;

    /**
     * Only the first call's context is kept; later calls return the existing instance unchanged.
     */
    public static AlarmManager initInstance(Context context) {
        if(instance==null) {
            instance = new AlarmManager(context);
        }
        return instance;
    }

    AlarmManager(Context context){
        this.context=context;
        sdCard = new SDCardTool(context);
    }

    /**
     * Looks up an existing record by camera ID, formatted alarm time and type so a repeated report
     * reuses it. Otherwise it builds a fresh unread record with status 0 and an ID of 0. Either
     * way the record is also stored on camera.alarmRec.
     */
    BeanAlamRec buildAlarmRecord(long camHandle,int alarmType,int alarmTime,CamDevice camera){
        if(camera==null){
            return null;
        }
        String camUID = camera.getUid();
        int camID=camera.getCamId();
        String camName=camera.getName();
        String alarmTimestr = BeanAlamRec.TransCTimeIntToTimeStr(alarmTime,false);
        BeanAlamRec alarmRecord=null;
        alarmRecord= DBCamStore.getInstance().findAlarmRec(camID,alarmTimestr,alarmType);
        if(alarmRecord==null) {
            alarmRecord = new BeanAlamRec();
            alarmRecord.setCamID(camID);
            alarmRecord.setCamName(camName);
            alarmRecord.setUID(camUID);
            // alarm type codes reported by the device
            if(alarmType==2) {
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_AlmIO));
            }
            else if(alarmType==5){
                alarmRecord.setAlmMsg("Ball Switch Alarm");
            }
            else if(alarmType==6) {
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_AlmPIR));
            }
            else if (alarmType == 7){
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_Alm433M));
            }
            else if (alarmType == 9){
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_alarm_gas_sensor));
            }
            else if (alarmType == 3){
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_AlmVoiceDet));
            }
            else if (alarmType == 10){
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_alarm_gas_sensor));
            }
            else if(alarmType== 15) {
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_alarm_tamp_high));
            }
            else if(alarmType== 14) {
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_alarm_tamp_low));
            }
            else if(alarmType== 16) {
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_alarm_low_power));
            }
            else {
                alarmRecord.setAlmMsg(context.getResources().getString(R.string.str_AlmMoveDet));
            }
            alarmRecord.setAlmtime(alarmTimestr);
            alarmRecord.setAlmType(alarmType);
            alarmRecord.setAlmStatus(0);
            alarmRecord.SetRecordReaded(false);
        }
        camera.alarmRec=alarmRecord;
       return camera.alarmRec;
    }

    /**
     * Returns without doing anything when the camera handle is unknown. Records are saved whether
     * or not push is enabled; the view refresh and notification happen only when the device has
     * push enabled.
     */
    public void onAlarm(long camHandle,int serverID,int recordID,int alarmType,int alarmTime,int resv1,int   imgLen,byte[] imgBuff) {
        // Only for the IMINICAM app type, a missing image or one shorter than 12 bytes drops the
        // whole alarm.
        if((imgBuff == null || imgBuff.length<12) && AppCustomize.appType==AppCustomize.CamType.ESNAPP_IMINICAM) {
            return ;
        }
        camera = CamManager.getInstance().findCamByHandle(camHandle);
        //如果没有添加到本地列表，直接返回
        if(camera==null){
            return;
        }
        saveAlarm(camHandle, serverID, recordID, alarmType, alarmTime, imgLen, imgBuff, camera);

        if (camera.getCamBean().isDeviceEnablePush()) {
            CamAlarmView view = CamAlarmView.getInstance();
            if (view != null) {
                view.requestRefresh();
            }

            // alarmTime is in seconds and compared with the current time in seconds. For example,
            // if now is 1000 s and alarmTime is 975, then 975 > 980 fails. The push is then held
            // back if the previous alarm came less than 20000 ms ago.
            long currentAlarmTime = new Date().getTime();
            if (alarmIsNew) {
                if (alarmTime > currentAlarmTime / 1000 - 20) {
                    alarmIsNew = true;
                } else {
                    if (lastAlarmTime > System.currentTimeMillis() - 20000)
                        alarmIsNew = false;
                }
            }
            // Updated even when no push is sent, so a burst of stale alarms keeps extending the
            // suppression window.
            lastAlarmTime = System.currentTimeMillis();
            if (alarmIsNew) {
                pushAlarm(lastAlarm);
            }
        }
    }

    /**
     * An AlmID of 0 means the record is not stored yet: it is inserted, given the returned ID and
     * marked new. A stored record with RECID 0 gets the record and server IDs, is passed to
     * insertAlarmRec again and takes the returned ID, but is not marked new.
     */
    private void saveAlarm(long camHandle, int serverID, int recordID, int alarmType, int alarmTime, int imgLen, byte[] imgBuff, CamDevice camera) {
        lastAlarm = buildAlarmRecord(camHandle, alarmType, alarmTime, camera);
        if(lastAlarm == null || camera==null){
            return;
        }
        camera.setLastAlarmType(alarmType);
        camera.setRecSevIds(recordID, serverID);
        alarmIsNew = false;
        if (lastAlarm.getAlmID() == 0){
            lastAlarm.setRECID(recordID);
            lastAlarm.setSevID(serverID);
            long alarmID=DBCamStore.getInstance().insertAlarmRec(lastAlarm);
            lastAlarm.setAlmID((int)alarmID);
            alarmIsNew = true;
        }else if (lastAlarm.getRECID() == 0) {
            lastAlarm.setRECID(recordID);
            lastAlarm.setSevID(serverID);
            long alarmID=DBCamStore.getInstance().insertAlarmRec(lastAlarm);
            lastAlarm.setAlmID((int)alarmID);
        }
        // Images of 32 bytes or less are not written; a path of one character or less means no
        // usable storage location.
        if (imgBuff != null && imgBuff.length>32) {
            String sPath = sdCard.makeAlarmImagePath(camera.getUid(), lastAlarm.getAlmID(), lastAlarm.getAlmTime());
            if (sPath.length()>1) {
                sdCard.saveImageFile(sPath, imgBuff, imgBuff.length, null, false, camera.getUid());
            } else {
                Log.d("AlarmMng", "Cannot Save Alarm Image");
            }
        }
    }

    private void pushAlarm(BeanAlamRec alamRec){
        P2PCommSev bindSev = P2PCommSev.getInstance();
        if (bindSev != null) {
            bindSev.postAlarm(alamRec.getCamName(), alamRec.getAlmMsg(), alamRec.getCamID());
        }
    }


    /**
     * Returns false for an unknown camera, for a buffer of 128 bytes or less, or when the snapshot
     * file cannot be written. Otherwise it adds a media record, posts a doorbell notification if
     * the service is running, and returns true.
     */
    public boolean onDoorbellPressed(Long camHandle,int alarmTime,int length,byte[] buffer) {
        CamDevice camera = CamManager.getInstance().findCamByHandle(camHandle);
        if (camera == null)
            return false;
        if (buffer == null || buffer.length <= 128) {
            return false;
        }
        String sp = sdCard.getSnapshotPath(camera.getUid());
        if (sdCard.saveImageFile(sp, buffer, buffer.length, null, true, camera.getUid())) {
            BeanMediaRec snapshotRec = new BeanMediaRec();
            snapshotRec.SetupNewImageSnapshotJPG(sp, camera.getCamBean());
            DBCamStore.getInstance(context).insertMediaRec(snapshotRec);
            Log.d("AlarmMng",String.format("New DoorBell Button Clik %s - %s ", camera.getName(), sp));

            P2PCommSev bindSev = P2PCommSev.getInstance();
            if (bindSev != null) {
                bindSev.postAlarm(snapshotRec.getMediaTime(),
                        snapshotRec.getCamName() + " - " + context.getResources().getString(R.string.str_doorbell_button_click),
                        camera.getCamId());
            }
        } else
            return false;
        return true;
    }

}
