/*
 * Holds one device entry (camera, plug, light and so on) read from a database row, with its flags
 * packed into the status int. ReadCamFromDB copies the current cursor row in. The constructor
 * fills in a default password chosen by AppCustomize.appType, so new entries start with the same
 * value that getDefultCamPwd returns. Static helpers guess the device type from the first three
 * characters of a UID, and paired get/set methods read and write single status bits.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import com.zenvonia.BaseESNApp.AppCustomize;

import java.io.Serializable;

public class BeanCam implements Serializable {
    public final static String DEFULT_CAM_USER = "";
    public final static String DEFULT_CAM_PWD = "8888";
    public final static String DEFULT_CAM_PWD_LIZA = "6666";

    /**
     * Device type codes stored in camType; GetDevTypeByID and GetDefaultDevTypeByID only ever
     * produce DEVTYPE_LIGHT, DEVTYPE_POWERSW or DEVTYPE_CAMERA.
     */
    public static final int DEVTYPE_CAMERA = 0;
    public static final int DEVTYPE_MAPP = 1;
    public static final int DEVTYPE_SENSOR = 2;
    public static final int DEVTYPE_GAS = 3;

    public static final boolean DEV_SHOW_SENEOR = false;

    public static final   int  DEVTYPE_POWERSW = 4;
    public static final   int  DEVTYPE_LIGHT = 5;


    private int camId = 0;
    private String name = "Cam";
    private String uid = "";
    private String user = "";
    private String pwd = "";
    private int camType = 0;
    private int status = 0;
    private String imagePath = "";
    private String params = "";
    private int lastMsgId;
    private int lastSevId;


    /**
     * Reads the cursor's current row without moving it, and the stored password replaces the
     * constructor's default. Every named column must be in the query.
     */
    public static BeanCam ReadCamFromDB(Cursor cursor) {
        BeanCam cam = new BeanCam();
        cam.setID(cursor.getInt(cursor.getColumnIndex("camid")));
        cam.setName(cursor.getString(cursor.getColumnIndex("cam_name")));
        cam.setUID(cursor.getString(cursor.getColumnIndex("cam_uid")));
        cam.setUser(cursor.getString(cursor.getColumnIndex("cam_user")));
        cam.setPwd(cursor.getString(cursor.getColumnIndex("cam_pwd")));
        cam.setCamType(cursor.getInt(cursor.getColumnIndex("cam_type")));
        cam.setImagePath(cursor.getString(cursor.getColumnIndex("cam_imgpath")));
        cam.setParams(cursor.getString(cursor.getColumnIndex("cam_param")));
        cam.setStatus(cursor.getInt(cursor.getColumnIndex("cam_status")));
        cam.setLastMsgID(cursor.getInt(cursor.getColumnIndex("cam_last_msgid")));
        cam.setLastSevID(cursor.getInt(cursor.getColumnIndex("cam_last_sevid")));
        return cam;
    }


    /**
     * Runs after the field initializers, so the empty initial value of pwd is always overwritten.
     */
    public BeanCam() {
        super();
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_LIZACAM) pwd = DEFULT_CAM_PWD_LIZA;
        else pwd = DEFULT_CAM_PWD;
    }

    public static String getDefultCamPwd() {
        return AppCustomize.appType == AppCustomize.CamType.ESNAPP_LIZACAM ? DEFULT_CAM_PWD_LIZA : DEFULT_CAM_PWD;
    }

    public static String getDefultCamUser() {
        return DEFULT_CAM_USER;
    }

    public int getID() {
        return camId;
    }

    public void setID(int camId) {
        this.camId = camId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getCamType() {
        return camType;
    }

    public void setCamType(int camType) {
        this.camType = camType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public  void setLastMsgID(int msgid) {lastMsgId = msgid;}
    public  int getLastMsgID(){return lastMsgId;}

    public  int getLastSevID(){return lastSevId;}
    public  void setLastSevID(int sevid){lastSevId = sevid;}


    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Bit flags kept in status; a fresh BeanCam has status 0, so all of them start clear.
     */
    public final static int CAMSTU_PUSHDIABLED = 0x01;
    public final static int CAMSTU_AUDIORECABLED = 0x02;
    public final static int CAMSTU_BUGFIX_RGBCLS = 0x04;
    public final static int CAMSTU_DSTERROR = 0x08;

    public final static int CAMSTU_NEEDUPDATECAMNAME = 0x100;
    public final static int CAM_STU_NEEDUPDATECAMNAME = 0x100;
    public final static int CAM_STU_NEEDSYNCCAMNAME = 0x200;


    /**
     * The bit means push is disabled, so the test is inverted and status 0 reports push as
     * enabled.
     */
    public boolean isDeviceEnablePush() {
        if((status & CAMSTU_PUSHDIABLED)==0)return true;
        return  false;
    }

    public void SetDevicePushEnabled(boolean isEnb) {
        if(!isEnb)status |= CAMSTU_PUSHDIABLED;
        else status &= ~CAMSTU_PUSHDIABLED;
    }

    /**
     * Requires at least five characters and the prefix LD2, and a null uid throws on length().
     * Example: LD2ABC counts as a light, but LD2A does not because it is too short.
     */
    public static boolean isDevUIDLED(String uid){
        if(uid.length()<5)return  false;
        if(uid.charAt(0)=='L' && uid.charAt(1)=='D' && uid.charAt(2)=='2')return  true;
        return  false;
    }

    public static boolean isDevUIDPlug(String uid){
        if(uid.length()<5)return  false;
        if(uid.charAt(0)=='P' && uid.charAt(1)=='L' && uid.charAt(2)=='2')return  true;
        return  false;
    }

    /**
     * The LED prefix is tested before the plug prefix, and any UID matching neither counts as a
     * camera.
     */
    static public int GetDevTypeByID(String uid){
        if(isDevUIDLED(uid))return  DEVTYPE_LIGHT;
        if(isDevUIDPlug(uid))return DEVTYPE_POWERSW;
        return  DEVTYPE_CAMERA;
    }

    /**
     * Returns a fresh entry whose type and name follow the UID prefix, but the UID itself is not
     * stored. Any other UID keeps the camera type and the default name Cam.
     */
    static public BeanCam GetDefaultDevTypeByID(String uid){
        BeanCam cam = new BeanCam();
        if(isDevUIDLED(uid)) {
            cam.setCamType(DEVTYPE_LIGHT);
            cam.setName("LED");
        }
        else if(isDevUIDPlug(uid)){
            cam.setCamType(DEVTYPE_POWERSW);
            cam.setName("Plug");
        }
        return  cam;
    }


    /**
     * Setting the update bit always clears the sync bit, and clearing it sets the sync bit, so
     * through this method the two are never both set. setNeedSyncCamName on its own leaves the
     * update bit as it is.
     */
    public void    setNeedUpdateCamName(boolean b) {
        if(b) status |= CAM_STU_NEEDUPDATECAMNAME;
        else status &= ~CAM_STU_NEEDUPDATECAMNAME;

        setNeedSyncCamName(!b);
    }

    public boolean isNeedUpdateCamName() {
        if((status & CAM_STU_NEEDUPDATECAMNAME)>0)return true;
        return false;
    }

    public void setNeedSyncCamName(boolean b) {
        if(b) status |= CAM_STU_NEEDSYNCCAMNAME;
        else status &= ~CAM_STU_NEEDSYNCCAMNAME;
    }

    public boolean isNeedSyncCamName() {
        if((status & CAM_STU_NEEDSYNCCAMNAME)>0)return true;
        return false;
    }



    /**
     * Sets or clears the bits in bt and leaves all other status bits as they were.
     */
    void setStatusBit(boolean b,int bt){
        if(b) status |= bt;
        else status &= ~bt;
    }

    public void  SetDevAudioRecEnabled(boolean b){
        setStatusBit(b,CAMSTU_AUDIORECABLED );
    }

    public boolean isDevAudioRecEnabled() {
      return  ((status & CAMSTU_AUDIORECABLED)!=0);
    }

    public void SetDevRGBLedClsBug(boolean b){
        setStatusBit(b,CAMSTU_BUGFIX_RGBCLS );
    }

    public boolean isDevRGBLedClsBugEnb() {
        return  ((status & CAMSTU_BUGFIX_RGBCLS)!=0);
    }


    /**
     * The bit is stored inverted: it is set when the argument is false. isDevDSTError returns true
     * when the bit is clear, so a call with b reads back as b, and a fresh status of 0 reads as
     * true.
     */
    public void SetDevDSTError(boolean b){
        if(!b) status |= CAMSTU_DSTERROR;
        else status &= ~CAMSTU_DSTERROR;
    }

    public boolean isDevDSTError() {
        return  ((status & CAMSTU_DSTERROR)==0);
     }


}
