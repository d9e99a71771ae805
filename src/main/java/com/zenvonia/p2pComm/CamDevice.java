/*
 * Wraps one native device handle from nvcP2PComm together with the app's stored row, and keeps
 * every config the device reports in public fields. Control runs in two steps: a request or save
 * method calls the library with the handle, and when the device answers, readConfig copies the
 * reply into the matching field. The screens then read that field. camFlag drives applyCamFlag,
 * which on going online refreshes media params, asks for IP infor and resumes a pending live
 * stream. start must run before any other native call, because the handle is 0 until then and
 * again after release.
 */
package com.zenvonia.p2pComm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * One camera, light or plug: the native device of a BeanCam row, its status and the configs the
 * screens show and change. A request sends the native req* call; the reply arrives through
 * nvcP2PComm.CallBack_OnRecvP2PDevConfigData and CamManager.onConfigData (readConfig), which reads
 * it into the field the screens read. A save sends the field and tells whether it was sent.
 */
public class CamDevice {
    // The list shows the link type after the status while set (three taps on the logo)
    public static boolean debugMode = false;

    // sendP2PDeviceMediaCmd codes besides the PTZ codes the live view passes (2..14)
    static final int MEDIACMD_BRIGHTNESS = 20, MEDIACMD_CONTRAST = 21, MEDIACMD_FLIP = 22, MEDIACMD_PTZSPEED = 23;
    // setDevIRLedControl ids of the lamp, relay and display controls
    static final int LEDCTL_COLOR = 1, LEDCTL_BRIGHT = 2, LEDCTL_EXTCNT = 3, LEDCTL_PWM = 4,
            LEDCTL_ALLSWITCH = 5, LEDCTL_SMG = 6, LEDCTL_RELAY = 7;

    /**
     * The stored record of this device. Its UID, user and password are what start and updateBean
     * give the library, and several methods write the name, password, image path and message ids
     * back into it.
     */
    private BeanCam row;
    /**
     * Native handle from AddNewP2PDevice. It is 0 before start and after release, and every native
     * call passes it as it is.
     */
    private long handle = 0;

    // Status: camFlag holds the CamStateText status code (4 online, 5 asleep)
    public int camFlag = 0;
    public int wakeState = 0;           // 1 manual wake running, 2 the device reported it woke
    /**
     * When set, the next transition to online in applyCamFlag clears it and starts video once,
     * with audio as the row's setting asks.
     */
    public boolean liveAfterWake = false;
    public boolean needSetupRemind = false;
    public boolean newlyAdded = false;
    public boolean miscCfgReady = false;    // config 11 (IP infor) has arrived
    private boolean timeSynced = false;
    private boolean adminPwdVerified = false;
    private int lastAlarmType = 0;
    private int thermType = 0;          // unit of its temperatures: 0 Celsius, 1 Fahrenheit

    // Configs read from the device
    public P2PDevMediaType videoParam = new P2PDevMediaType();
    public P2PDataDevIPInfor devInfo = new P2PDataDevIPInfor();
    public P2PDataAlarmConfig alarmSettings = new P2PDataAlarmConfig();
    public P2PDataAlarmValue alarmInfo = new P2PDataAlarmValue();
    public P2PDataNTPCfg ntpCfg = new P2PDataNTPCfg();
    public P2PDataDDNSCfg ddnsInfo = new P2PDataDDNSCfg();
    public P2PDataFtpCfg ftpCfg = new P2PDataFtpCfg();
    public P2PDataFTPTestRes ftpTestResult = new P2PDataFTPTestRes();
    public P2PDataIRLedConfig irLedConfig = new P2PDataIRLedConfig();
    public P2PDataSleepModeCfg sleepModeConfig = new P2PDataSleepModeCfg();
    public P2PDataUserInfor userConfig = new P2PDataUserInfor();
    public P2PData433MInfor cfg433M = new P2PData433MInfor();
    public List<P2PData433MSensor> sensorList = new ArrayList<P2PData433MSensor>();
    public P2PDataSchClockActive clockCfg = new P2PDataSchClockActive();
    public P2PDataSDCardRecCfg sdRecCfg = new P2PDataSDCardRecCfg();
    public P2PDataRecFileInfor recFileInfo = new P2PDataRecFileInfor();
    public List<P2PDataRecFileItem> sdRecFileList = new ArrayList<P2PDataRecFileItem>();
    public P2PDataRecPlayMediaInfor remotePlayInfo = new P2PDataRecPlayMediaInfor();
    public P2PDataCloudDevCfg cloudCfg = new P2PDataCloudDevCfg();
    public P2PDataCloudInfor cloudServInfo = new P2PDataCloudInfor();
    public List<P2PDataCloudKeyInfor> cloudKeys = new ArrayList<P2PDataCloudKeyInfor>();
    /**
     * One item list per schedule type, indexed by the type.
     */
    private final List<List<P2PDataSchItem>> schLists = new ArrayList<List<P2PDataSchItem>>();
    /**
     * Per-type maximum item count the device reported. It stays 0 until loadSchedules reads that
     * type, so isSchListFull is true for a type's list before then.
     */
    private final int[] schMax = new int[4];
    private boolean schListUpdated = false;

    // Live view, talk and recording
    private boolean playing = false, audioRecving = false, talking = false;
    private boolean landscape = false;  // its live view is shown landscape
    public boolean isRecording = false;
    public String filePath;             // file of the recording the library reports
    public boolean useRelay = false;
    /**
     * Stays -1 until a power alarm report (type 16, config 162) supplies a level.
     */
    public int batteryLevel = -1;
    private int ptzLevel = 0;
    /**
     * Length in milliseconds of the SD file started last, taken from its start and end seconds.
     */
    private int remotePlayLength = 0;
    private Bitmap snapshot = null;

    // SD card downloads; lastProgress holds each task's progress when it was queued
    public List<MediaDownloadTask> downloadTasks = new ArrayList<MediaDownloadTask>();
    /**
     * Parallel to downloadTasks: index i holds the progress task i had when it was queued, so
     * every add and remove must keep the two lists in step.
     */
    public List<Integer> lastProgress = new ArrayList<Integer>();

    /**
     * Does not create the native device; start does that, so the handle stays 0 until then.
     */
    public CamDevice(BeanCam bean) {
        row = bean;
        // Adds one empty list per slot of schMax, four in all, so that schLists.set(type, ...) in
        // loadSchedules has a slot to replace.
        for (int i = 0; i < schMax.length; i++)
            schLists.add(new ArrayList<P2PDataSchItem>());
    }

    // Identity (the BeanCam row)
    public BeanCam getCamBean() { return row; }
    public String getUid() { return row.getUID(); }
    public int getCamId() { return row.getID(); }
    public String getName() { return row.getName(); }
    public int getDeviceType() { return row.getCamType(); }
    public boolean isVideoDevice() { return getDeviceType() == BeanCam.DEVTYPE_CAMERA; }
    public boolean isPlugDevice() { return getDeviceType() == BeanCam.DEVTYPE_POWERSW; }
    public boolean isLightDevice() { return getDeviceType() == BeanCam.DEVTYPE_LIGHT; }
    public boolean isMenuOnlyDevice() {
        return getDeviceType() == BeanCam.DEVTYPE_SENSOR || getDeviceType() == BeanCam.DEVTYPE_GAS;
    }

    /**
     * Swaps in a new row. With a live handle the library also gets the new UID, user and password;
     * before start only the row changes.
     */
    public void updateBean(BeanCam bean) {
        row = bean;
        if (handle != 0)
            nvcP2PComm.UpdateP2PDevice(handle, bean.getUID(), bean.getUser(), bean.getPwd());
    }

    /**
     * Only a zero reply clears the row's pending-rename flag, so a failed send is tried again on
     * the next transition to online in applyCamFlag.
     */
    public void updateDeviceName(String name) {
        if (nvcP2PComm.setP2PDevName(handle, name) == 0)
            row.setNeedUpdateCamName(false);
    }

    // Native device and connection
    public long getHandle() { return handle; }

    public void start() {
        // Registers the device with the library using the row's credentials, and keeps the
        // returned handle for every later call.
        handle = nvcP2PComm.AddNewP2PDevice(getUid(), row.getUser(), row.getPwd());
    }

    // CamManager has deleted the native device, or the library is shut down
    public void release() {
        // Only forgets the handle and the status; the native device itself is not touched here.
        handle = 0;
        camFlag = 0;
    }

    public void reconnect() {
        // Because useRelay stays set, link mode 1 is applied before every later reconnect, not
        // just the first one.
        if (useRelay)
            nvcP2PComm.setDevP2PLinkMode(handle, 1);
        nvcP2PComm.reConnectDevice(handle);
    }

    public void switchToRelay() {
        useRelay = true;
        reconnect();
    }

    public void disconnect() { nvcP2PComm.closeDeviceConnection(handle); }
    public void wakeUp() { nvcP2PComm.wakeUpP2PDevice(handle); }
    /**
     * Manual wake sets 1. readConfig moves it to 2 when config 21 arrives, and applyCamFlag sets
     * it back to 0 when the device sleeps.
     */
    public void setManualWake(boolean manual) { wakeState = manual ? 1 : 0; }
    public void resetSleepTimer() { nvcP2PComm.keepP2PDeviceWakeup(handle); }
    public int getLinkState() { return nvcP2PComm.getP2PDeviceLinkMode(handle); }
    public int getFuncLevel() { return nvcP2PComm.getDevP2PVersion(handle); }
    /**
     * Function level 2 or more counts as applying without reboot; for example level 1 gives false.
     */
    public boolean isApplyWithoutReboot() { return getFuncLevel() >= 2; }
    public boolean reboot() { return nvcP2PComm.doDevReboot(handle) == 0; }

    // Status: camFlag is set by CamManager.setCamFlag (status callback) or by refreshStatus
    public void applyCamFlag() {
        if (camFlag == 5)
            wakeState = 0;
        if (camFlag == 4) {
            // On going online: reload the media params, request IP infor (answered as config 11),
            // push a pending rename, then resume a live stream that was waiting for the wake.
            refresh();
            requestDevIPInfor();
            if (row.isNeedUpdateCamName())
                updateDeviceName(getName());
            if (liveAfterWake) {
                // Cleared before the stream request, so the resume fires only once even if
                // setStreamRecv fails.
                liveAfterWake = false;
                setStreamRecv(true, row.isDevAudioRecEnabled());
            }
        }
    }

    public void refreshStatus() {
        // Polls the library. applyCamFlag runs only on a change, so repeated polls of an unchanged
        // online state do not request IP infor again.
        int flag = nvcP2PComm.getP2PDeviceStatus(handle);
        if (flag != camFlag) {
            camFlag = flag;
            applyCamFlag();
        }
    }

    public boolean isOnline() { return camFlag == 4; }
    /**
     * Codes 1 to 3 count as connecting; for example 2 gives true and 4 gives false.
     */
    public boolean isConnecting() { return camFlag >= 1 && camFlag <= 3; }
    public boolean isSleeping() { return camFlag == 5; }
    public int getErrorCode() { return nvcP2PComm.getP2PDeviceLastError(handle); }
    // The device answers (config 11): the error the library counted for it is cleared
    public void resetLastError() { nvcP2PComm.resetP2PDeviceLastError(handle); }
    public String getErrorMessage() { return CamStateText.getAlarmText(getErrorCode()); }

    public String getStatusText() {
        int error = getErrorCode();
        // An online device, or one with no error, shows its status text; otherwise the last
        // error's text replaces it. For example, camFlag 0 with error 0 shows the status text for
        // 0.
        String text = (isOnline() || error == 0) ? CamStateText.getStatusText(camFlag) : CamStateText.getAlarmText(error);
        // In debug mode the link type text is appended after a space.
        if (debugMode)
            text += " " + CamStateText.getConnTypeText(getLinkState());
        return text;
    }

    // Config data arrived (CamManager.onConfigData): read it before the screens are told
    void readConfig(int cfgId) {
        // Ids without a case here, such as 1 or 7, leave every field unchanged.
        switch (cfgId) {
            case 0: loadAlarmConfig(); break;
            case 2: loadSDCardRecCfg(); break;
            case 3: readRecFiles(); break;
            case 4: nvcP2PComm.readP2PDevRecPlayMediaInfor(handle, remotePlayInfo); break;
            case 5: refresh(); break;
            case 6: loadTimeCfg(); break;
            case 8: nvcP2PComm.readP2PDevFTPConfigData(handle, ftpCfg); break;
            case 9: nvcP2PComm.readP2PDevDDNSConfigData(handle, ddnsInfo); break;
            case 10: loadUserConfig(); break;
            case 11:
                loadDevInfo();
                miscCfgReady = true;
                break;
            case 12:
                // The library reports which schedule type arrived, so only that type's list is
                // replaced.
                loadSchedules(nvcP2PComm.getDevSchRecvType(handle));
                // Set after loadSchedules, which clears it at its start, so isSchListUpdated is
                // true only for a list that this callback loaded.
                schListUpdated = true;
                break;
            case 13: update433MSensorList(); break;
            // Config 21 carries no data to read; it only marks the wake as reported.
            case 21: wakeState = 2; break;
            case 22: loadSleepModeConfig(); break;
            case 161: nvcP2PComm.readP2PDevFTPTestResData(handle, ftpTestResult); break;
            case 162:
                loadAlarmInfo();
                if (alarmInfo.ALMTYPE == 16)    // a power report (AlarmManager's low-battery type) carries the level
                    batteryLevel = alarmInfo.ALMValue;
                break;
        }
    }

    // Media params and device state (config 5, Callback_OnP2PDevMediaParamsChanged)
    public void refresh() { nvcP2PComm.readP2PDeviceMediaParams(handle, videoParam); }
    /**
     * Reads the cached media params, so it reflects the last refresh rather than a new query.
     */
    public boolean isSwitchOn() { return videoParam.IRLED_Opened != 0; }
    /**
     * A device that does not report itself as an HD H.264 device counts as recording AVI only.
     */
    public boolean isAviRecordOnly() { return !videoParam.ISHDH264Device(); }

    // IP infor: name, versions, function flags, work LED, power frequency (config 11)
    public void requestDevIPInfor() { nvcP2PComm.reqDevIPInfor(handle); }

    // The app takes the device's name while its row asks for it
    public void loadDevInfo() {
        // Fills devInfo in place, so any screen holding that object sees the new values.
        nvcP2PComm.readP2PDevIPInfor(handle, devInfo);
        // The row is renamed and stored only when it allows syncing, the device name is non-empty
        // and the two names differ. For example, a device name equal to the app's name causes no
        // database write.
        if (row.isNeedSyncCamName() && devInfo.CamName.length() > 0 && !devInfo.CamName.equals(getName())) {
            row.setName(devInfo.CamName);
            DBCamStore.getInstance().saveCamera(row);
        }
    }

    public boolean saveDevIPInfor() { return nvcP2PComm.setP2PDevIPInfor(handle, devInfo) == 0; }
    public boolean supportsPTZ() { return devInfo.isSupportCamFunPTZ(); }

    // Net services: a device supports those whose config the library knows
    public boolean supportsEmail() {
        // Reads into a throwaway object only to test support, and treats a null result as
        // unsupported. The cached fields are left untouched.
        return nvcP2PComm.readP2PDevEMailConfigData(handle, new P2PDataEMailCfg()) != null;
    }

    public boolean supportsFtp() {
        return nvcP2PComm.readP2PDevFTPConfigData(handle, new P2PDataFtpCfg()) != null;
    }

    public boolean supportsDdns() {
        // DDNS also needs the config's own support flag, so a config that is read but reports no
        // support gives false.
        P2PDataDDNSCfg cfg = nvcP2PComm.readP2PDevDDNSConfigData(handle, new P2PDataDDNSCfg());
        return cfg != null && cfg.isSupportDDNS();
    }

    public boolean supportsReset() { return nvcP2PComm.P2PDevISSupportCGI(handle) > 0; }

    public boolean resetToDefault() {
        // Success is judged only by whether the reply text contains 200; a null reply counts as
        // failure.
        String reply = nvcP2PComm.P2PDevCGIProc(handle, "/restore_factory.cgi", 3);
        return reply != null && reply.contains("200");
    }

    // Alarm settings (config 0), alarm switch, push, last alarm value (config 162)
    public boolean requestAlarmConfig() { return nvcP2PComm.reqDevAlarmConfig(handle) == 0; }
    public void loadAlarmConfig() { nvcP2PComm.readP2PDevAlarmConfigData(handle, alarmSettings); }

    /**
     * Writes every argument into the cached alarmSettings itself, not into a copy, before sending.
     * The cache therefore holds the new values even when a nonzero reply makes this return false.
     */
    public boolean saveAlarmConfig(int moveLevel, int interval, byte pirLevel, int ioInput, boolean ioOutput,
                                   int voiceLevel, boolean warnTone, boolean email, boolean ftp, int preset,
                                   boolean osd, boolean alarm433M, boolean gas, boolean schedule,
                                   int tempLow, int tempHigh) {
        P2PDataAlarmConfig cfg = alarmSettings;
        cfg.MoveDetLevel = moveLevel;
        cfg.AlarmInterval = interval;
        cfg.PIRAlmLevel = pirLevel;
        cfg.setAlarmIOSet(ioInput, ioOutput);
        cfg.SetVoicelevelValue(warnTone, voiceLevel);
        cfg.EmailAlarm = email ? 1 : 0;
        cfg.FTPAlarm = ftp ? 1 : 0;
        cfg.AlarmPTZCall = preset;
        cfg.setOSDISChecked(osd);
        cfg.Set433MAlmOpened(alarm433M);
        cfg.SetGasAlmOpened(gas);
        cfg.AlarmSCH = schedule ? 1 : 0;
        cfg.TampRngLow = tempLow;
        cfg.TampRngHi = tempHigh;
        return nvcP2PComm.setP2PDevAlarmConfig(handle, cfg) == 0;
    }

    /**
     * Any positive reply counts as enabled.
     */
    public boolean isAlarmEnabled() { return nvcP2PComm.isP2PDevAlarmOpened(handle) > 0; }
    public void setAlarmEnabled(boolean on) { nvcP2PComm.setP2PDevAlarmOpen(handle, on ? 1 : 0); }
    public void setPushEnabled(boolean on) { nvcP2PComm.setupP2PDevicePushMsg(handle, on ? 1 : 0); }
    public void loadAlarmInfo() { nvcP2PComm.readP2PDevAlarmValue(handle, alarmInfo); }
    public void setThermType(int type) { thermType = type; }

    // Latest alarm image (AlarmManager); the list shows the sensor alarming until its icon is tapped
    public BeanAlamRec alarmRec;        // the record of the latest alarm
    public void setLastAlarmType(int type) { lastAlarmType = type; }
    /**
     * Any nonzero type counts as alarming; resetIconState puts it back to 0.
     */
    public boolean isAlarming() { return lastAlarmType != 0; }
    public void resetIconState() { lastAlarmType = 0; }

    /**
     * Only updates the row in memory; nothing in this method saves it to the database.
     */
    public void setRecSevIds(int recordId, int serverId) {
        row.setLastMsgID(recordId);
        row.setLastSevID(serverId);
    }

    // Time (config 6)
    public void requestNtpConfig() { nvcP2PComm.reqDevNTPConfig(handle); }
    public void loadTimeCfg() { nvcP2PComm.readP2PDevNTPConfigData(handle, ntpCfg); }
    public boolean saveNtpConfig() { return nvcP2PComm.setP2PDevNTPConfig(handle, ntpCfg) == 0; }
    public void requestTimeSync() { nvcP2PComm.setDevNTPSyncTime(handle); }
    /**
     * Support is inferred from the cached NTP config having a server name, so it is false until
     * config 6 has been read.
     */
    public boolean isSupportTimeServer() { return ntpCfg.TimeSev.length() > 0; }
    public boolean isTimeSynced() { return timeSynced; }
    public void setTimeSynced(boolean synced) { timeSynced = synced; }

    // DDNS (config 9), FTP (config 8, test result 161)
    public void requestDDNSCfg() { nvcP2PComm.reqDevDDNSConfig(handle); }
    public boolean saveDDNSCfg() { return nvcP2PComm.setP2PDevDDNSConfig(handle, ddnsInfo) == 0; }
    public void requestFtpCfg() { nvcP2PComm.reqDevFTPConfig(handle); }
    public boolean saveFtpCfg() { return nvcP2PComm.setP2PDevFTPConfig(handle, ftpCfg) == 0; }
    public void checkFtpTest() { nvcP2PComm.reqDevFTPTestRes(handle); }

    // IR LED config and switch (a plug's switch is its IR LED output)
    public void requestIRLedConfig() { nvcP2PComm.reqDevIRLedConfig(handle); }
    public void loadIRLedConfig() { nvcP2PComm.readP2PDevIRLedConfigData(handle, irLedConfig); }
    public boolean saveIRLedConfig() { return nvcP2PComm.setP2PDevIRLedConfig(handle, irLedConfig) == 0; }

    public boolean isIRLedFixed() {
        // A null read, meaning no IR LED config for the device, is treated as a fixed LED.
        return nvcP2PComm.readP2PDevIRLedConfigData(handle, new P2PDataIRLedConfig()) == null;
    }

    public boolean setIRLed(int on) { return nvcP2PComm.setDevIRLedOn(handle, on) == 0; }

    // Lamp, relay and display controls
    public void sendLedCtl(int mode, int color) { nvcP2PComm.setDevIRLedControl(handle, LEDCTL_COLOR, mode, color); }
    public void sendLedBrightness(int value) { nvcP2PComm.setDevIRLedControl(handle, LEDCTL_BRIGHT, 0, value); }
    public void sendLedExtCnt(int value) { nvcP2PComm.setDevIRLedControl(handle, LEDCTL_EXTCNT, 0, value); }

    public boolean setLedPwm(int on, int level) {
        // Only the PWM control reports success; the other control methods ignore the library's
        // reply.
        return nvcP2PComm.setDevIRLedControl(handle, LEDCTL_PWM, on, level) == 0;
    }

    public void setLedAllSwitch(int close) { nvcP2PComm.setDevIRLedControl(handle, LEDCTL_ALLSWITCH, 0, close); }
    public void setSMGOpen(boolean open) { nvcP2PComm.setDevIRLedControl(handle, LEDCTL_SMG, 0, open ? 1 : 0); }
    public void setRelay(int on) { nvcP2PComm.setDevIRLedControl(handle, LEDCTL_RELAY, 0, on); }
    public void loadClockCfg() { nvcP2PComm.readP2PDevSchClockActive(handle, clockCfg); }
    public void stopClockRing() { nvcP2PComm.resetP2PDevSchClockActive(handle); }

    // Sleep mode and battery (config 22)
    public void querySleepModeConfig() { nvcP2PComm.reqDevSleepModeCfg(handle); }
    public void loadSleepModeConfig() { nvcP2PComm.readDevSleepModeCfg(handle, sleepModeConfig); }
    public boolean saveSleepModeConfig() { return nvcP2PComm.setDevSleepModeCfg(handle, sleepModeConfig) == 0; }

    // PTZ
    public void sendPtzCmd(int cmd, int param) { nvcP2PComm.sendP2PDeviceMediaCmd(handle, cmd, param); }
    public int getPtzLevel() { return ptzLevel; }

    // The camera reports its PTZ speed with its media params
    public void requestPtzConfig() {
        // ptzLevel is overwritten with the speed from a new media params read.
        refresh();
        ptzLevel = videoParam.PtzSpeed;
    }

    public boolean setPtzLevel(int level) {
        // ptzLevel changes only after the device accepts the command, so a failed send keeps the
        // old level.
        if (nvcP2PComm.sendP2PDeviceMediaCmd(handle, MEDIACMD_PTZSPEED, level) != 0)
            return false;
        ptzLevel = level;
        return true;
    }

    // Users and passwords (config 10); a null slot is an erased user
    public void requestUserConfig() { nvcP2PComm.reqDevUserInfor(handle); }

    public void loadUserConfig() {
        int count = nvcP2PComm.readP2PDevUserItemCount(handle);
        // A count of 0 or less leaves userConfig as it was.
        if (count <= 0)
            return;
        // A new array replaces Users, and each slot holds whatever the library read for that
        // index.
        P2PDataUserItem[] users = new P2PDataUserItem[count];
        for (int i = 0; i < count; i++)
            users[i] = nvcP2PComm.readP2PDevUserItem(handle, i, new P2PDataUserItem());
        userConfig.UserCount = count;
        userConfig.Users = users;
    }

    public boolean saveUserConfig() {
        P2PDataUserItem[] users = userConfig.Users;
        for (int i = 0; i < users.length; i++)
            nvcP2PComm.setP2PDevUserItem(handle, i, users[i] != null ? users[i] : new P2PDataUserItem());
        return nvcP2PComm.saveP2PDevUserInfor(handle) == 0;
    }

    // The row keeps the new password so that the app logs in with it
    public int changePassword(String oldPwd, String newPwd) {
        int ret = nvcP2PComm.setDevAccessPwd(handle, oldPwd, newPwd, "");
        // On success the new password goes into the row and the database, and reaches the library
        // through updateBean. On failure the nonzero code is returned as it is.
        if (ret == 0) {
            row.setPwd(newPwd);
            DBCamStore.getInstance().saveCamera(row);
            updateBean(row);
        }
        return ret;
    }

    public boolean isAdminPwdRequired() { return nvcP2PComm.haveDevManagePwd(handle) > 0; }
    public boolean isAdminPwdVerified() { return adminPwdVerified; }

    public boolean checkAdminPassword(String pwd) {
        // The result is kept, so isAdminPwdVerified reflects the last check, failed checks
        // included.
        adminPwdVerified = nvcP2PComm.validDevManagePwd(handle, pwd) > 0;
        return adminPwdVerified;
    }

    // Cloud service, cloud playback and download
    public boolean isCloudSupported() { return nvcP2PComm.P2PCloudIsSupport(handle) > 0; }

    public void requestCloudCfg() {
        nvcP2PComm.P2PCloudRequDeviceCfg(handle);
        // The read follows the request at once, without waiting for a callback.
        nvcP2PComm.P2PCloudReadDeviceCfg(handle, cloudCfg);
    }

    public void loadCloudServInfo() { nvcP2PComm.P2PCloudReadSevInfor(handle, cloudServInfo); }

    // The key count is in the service info, read first so that the list matches it
    public void requestCloudKeyList() {
        loadCloudServInfo();
        List<P2PDataCloudKeyInfor> keys = new ArrayList<P2PDataCloudKeyInfor>();
        // A KeyCount of 0 gives an empty list. The list is built anew and swapped in at the end,
        // so cloudKeys holds either the old list or the whole new one.
        for (int i = 0; i < cloudServInfo.KeyCount; i++)
            keys.add(nvcP2PComm.P2PCloudReadKeyInfor(handle, i, new P2PDataCloudKeyInfor()));
        cloudKeys = keys;
    }

    public boolean saveCloudCfg() { return nvcP2PComm.P2PCloudSetDeviceCfg(handle, cloudCfg) == 0; }

    public P2PDataCloudKeyRegRes registerCloudKey(String key, int mode, long endTime) {
        return nvcP2PComm.P2PCloudRegKey(handle, key, mode, endTime, new P2PDataCloudKeyRegRes());
    }

    public int getCloudRecFlags(long beginMs, int seconds) {
        // Milliseconds become whole seconds by truncation; for example 90,500 ms gives 90.
        return nvcP2PComm.P2PCloudHaveThisGMTTimeRec(handle, (int) (beginMs / 1000), seconds);
    }

    public void playCloud(long timeMs) { nvcP2PComm.P2PCloudPlayThisGMTTimeRec(handle, (int) (timeMs / 1000)); }
    public void pauseCloud() { nvcP2PComm.P2PCloudPausePlay(handle); }
    public void stopCloud() { nvcP2PComm.P2PCloudStopPlay(handle); }

    public boolean startCloudDownload(long startMs, int seconds, String path) {
        // Local offset from UTC at the start time, in seconds, so daylight saving at that moment
        // counts; for example an offset of 3,600,000 ms gives 3600.
        int gmtDiff = TimeZone.getDefault().getOffset(startMs) / 1000;
        return nvcP2PComm.P2PCloudStartDownloadCloudSave(handle, (int) (startMs / 1000), seconds, path, gmtDiff) == 0;
    }

    public void cancelCloudDownload() { nvcP2PComm.P2PCloudStopDownload(handle); }
    public int getDownloadRemain() { return nvcP2PComm.P2PCloudGetDownloadRemainSec(handle); }

    // Schedules by type (P2PDataSchInfor.P2PDEV_SCH_*, config 12)
    public void requestSchedules(int type) { nvcP2PComm.reqDevSchInforType(handle, type); }

    public void loadSchedules(int type) {
        // Cleared first, so a direct call such as loadSchedule leaves isSchListUpdated false;
        // readConfig sets it afterwards.
        schListUpdated = false;
        List<P2PDataSchItem> items = new ArrayList<P2PDataSchItem>();
        P2PDataSchInfor info = nvcP2PComm.readP2PDevSchInforType(handle, type, new P2PDataSchInfor());
        // A null info leaves that type's schMax unchanged and stores an empty list.
        if (info != null) {
            // type indexes schMax and schLists directly, so only 0 to 3 are valid.
            schMax[type] = info.SchMax;
            for (int i = 0; i < info.SchCount; i++)
                items.add(nvcP2PComm.readP2PDevSchItemType(handle, type, i, new P2PDataSchItem()));
        }
        schLists.set(type, items);
    }

    // The device's own schedule (type DEF)
    public void loadSchedule() { loadSchedules(P2PDataSchInfor.P2PDEV_SCH_DEF); }

    public List<P2PDataSchItem> getSchItemList(int type) { return schLists.get(type); }
    public boolean isSchListUpdated() { return schListUpdated; }
    /**
     * For example, 3 items with a maximum of 3 count as full. Before the first load the maximum is
     * 0, so even an empty list counts as full.
     */
    public boolean isSchListFull(int type) { return schLists.get(type).size() >= schMax[type]; }

    // One timer item per schedule type
    public boolean isTimerSchFull(int type) {
        // Full means one timer item is already present, whatever the length of the list.
        for (P2PDataSchItem item : schLists.get(type))
            if (item.isTimerSchItem())
                return true;
        return false;
    }

    public boolean setTimerSchItem(P2PDataSchItem item, int type) {
        // Adds through the library directly; the cached list changes only on the next load.
        return nvcP2PComm.addP2PDevSchTimerItemType(handle, type, item) == 0;
    }

    public void deleteTimerSchItem(P2PDataSchItem item, int type) { nvcP2PComm.delP2PDevSchTimerItemType(handle, type, item); }
    /**
     * Removes from the cached list only; saveSchedules sends the change to the device.
     */
    public boolean removeSchItem(P2PDataSchItem item, int type) { return schLists.get(type).remove(item); }

    public boolean saveSchedules(int type) {
        List<P2PDataSchItem> items = schLists.get(type);
        // Items are written by position and the save then sends the count, so an item removed
        // earlier shortens what the device keeps.
        for (int i = 0; i < items.size(); i++)
            nvcP2PComm.setDevSchItemType(handle, type, i, items.get(i));
        return nvcP2PComm.saveDevSchInforType(handle, type, items.size()) == 0;
    }

    public void resetSchOperation(int type) { nvcP2PComm.resetDevSchInfor(handle, type); }

    // 433 MHz sensors (config 13)
    public void request433MConfig() { nvcP2PComm.reqP2PDev433MInfor(handle); }

    public void update433MSensorList() {
        // Refreshes cfg433M first, because its RecCount bounds the sensor reads; the new list then
        // replaces sensorList.
        nvcP2PComm.readP2PDev433MInfor(handle, cfg433M);
        List<P2PData433MSensor> sensors = new ArrayList<P2PData433MSensor>();
        for (int i = 0; i < cfg433M.RecCount; i++)
            sensors.add(nvcP2PComm.readP2PDev433MSensor(handle, i, new P2PData433MSensor()));
        sensorList = sensors;
    }

    public void add433MSensor(String name) {
        // sensorList is not changed here; update433MSensorList rebuilds it when config 13 is read.
        nvcP2PComm.doP2PDev433MOper(handle, P2PData433MInfor.IPCP_433MOPER_LEARN, name, 0);
    }

    public void rename433MSensor(String name, int storeIndex) {
        nvcP2PComm.doP2PDev433MOper(handle, P2PData433MInfor.IPCP_433MOPER_SAVENAME, name, storeIndex);
    }

    public void delete433MSensor(P2PData433MSensor sensor) {
        nvcP2PComm.doP2PDev433MOper(handle, P2PData433MInfor.IPCP_433MOPER_DEL, sensor.Name, sensor.StoreIndex);
    }

    // Device Wi-Fi setup
    public boolean setWifiConfig(String ssid, String pwd, int channel, int encType) {
        return nvcP2PComm.setP2PDevWifiConnect(handle, ssid, pwd, channel, 0, encType) == 0;
    }

    public void checkWifiConfig() { nvcP2PComm.reqDevWifiInfor(handle); }

    // SD card recording (config 2); a recorder's record state is its SD card's
    public void requestSDCardRecCfg() { nvcP2PComm.reqP2PDevSDCardRecConfig(handle); }
    public void loadSDCardRecCfg() { nvcP2PComm.readP2PDevSDCardRecCfg(handle, sdRecCfg); }
    public boolean formatSDCard() { return nvcP2PComm.setP2PDevSDCardFormat(handle) == 0; }
    /**
     * Uses the cached SD config, in which a nonzero nRecStatus counts as recording.
     */
    public void refreshRecordState() { isRecording = sdRecCfg.nRecStatus != 0; }

    public boolean setSDCardRecCfg(int mode, int frameW, int frameH, int fileLen, int voice, int loop) {
        // Writes into the cached sdRecCfg before sending, so the cache keeps these values whatever
        // the reply.
        sdRecCfg.nRecMode = mode;
        sdRecCfg.nRecFrameW = frameW;
        sdRecCfg.nRecFrameH = frameH;
        sdRecCfg.nRecLong = fileLen;
        sdRecCfg.bRecVoice = voice;
        sdRecCfg.bRecLoop = loop;
        return nvcP2PComm.setP2PDevSDCardRecCfg(handle, sdRecCfg) == 0;
    }

    // SD card files (list arrives with config 3) and their playback (config 4)
    public void refreshRecFiles() { nvcP2PComm.reqP2PSDCardAllFiles(handle); }
    /**
     * Replaces the list with a new empty one rather than clearing the old object.
     */
    public void clearRecFiles() { sdRecFileList = new ArrayList<P2PDataRecFileItem>(); }
    // The last listing's count and tags go, so a new search starts from none
    public void resetRecSearch() { recFileInfo = new P2PDataRecFileInfor(); }

    // A file's tag marks it selected (CustomSectionedAdapter)
    public void clearRecSelection() {
        for (P2PDataRecFileItem item : sdRecFileList)
            item.tag = 0;
    }

    private void readRecFiles() {
        List<P2PDataRecFileItem> files = new ArrayList<P2PDataRecFileItem>();
        // FileCnt from this read bounds the item reads; a count of 0 leaves an empty list.
        nvcP2PComm.readP2PDevRecFileData(handle, recFileInfo);
        for (int i = 0; i < recFileInfo.FileCnt; i++)
            files.add(nvcP2PComm.readP2PDevRecFileItem(handle, i, new P2PDataRecFileItem()));
        sdRecFileList = files;
    }

    public boolean deleteRecFile(String name) {
        // The cached list changes only after the device accepts the delete.
        if (nvcP2PComm.delDevSDCardFile(handle, name) != 0)
            return false;
        // Every item with that name is removed from a copy, which then replaces the list, because
        // removing while iterating the original would throw.
        List<P2PDataRecFileItem> files = new ArrayList<P2PDataRecFileItem>(sdRecFileList);
        for (P2PDataRecFileItem item : sdRecFileList)
            if (item.NamePath.equals(name))
                files.remove(item);
        sdRecFileList = files;
        return true;
    }

    /**
     * Deleting is allowed only while the library reports the SD player as free with a positive
     * value.
     */
    public boolean canDeleteRecFiles() { return nvcP2PComm.isDevSDCardPlayerFree(handle) > 0; }

    public boolean startRemotePlay(String name) {
        // The length comes from the cached list; for example RecStart 100 and RecEnd 160 give
        // 60000 ms. A name not in the list leaves 0, and the file plays from offset 0.
        remotePlayLength = 0;
        for (P2PDataRecFileItem item : sdRecFileList)
            if (item.NamePath.equals(name))
                remotePlayLength = (item.RecEnd - item.RecStart) * 1000;
        return nvcP2PComm.playDevSDCardRecFile(handle, name, 0) == 0;
    }

    public int getRemotePlayTimeLong() { return remotePlayLength; }
    public void stopRemotePlay() { nvcP2PComm.stopDevSDCardRecFilePlay(handle); }
    public void pauseRemotePlay(boolean pause) { nvcP2PComm.pauseDevSDCardPlay(handle, pause ? 1 : 0); }
    /**
     * Milliseconds become whole seconds; for example 65,900 ms seeks to 65 s.
     */
    public void remotePlayGoto(int timeMs) { nvcP2PComm.playDevSDCardRecFileGoto(handle, timeMs / 1000); }
    public void setRemotePlaySpeed(int speed) { nvcP2PComm.setDevSDCardPlaySpeed(handle, speed); }

    // SD card downloads, keyed by the file's name on the card
    public boolean startDownload(P2PDataRecFileItem item) {
        // The task and its starting progress are queued before start, so a failed start still
        // leaves both entries in the lists.
        MediaDownloadTask task = new MediaDownloadTask(this, MediaDownloadTask.buildMediaRec(this, item));
        downloadTasks.add(task);
        lastProgress.add(task.getProgress());
        return task.start();
    }

    public MediaDownloadTask findDownloadTask(String name) {
        // Returns the first task whose name matches, or null.
        for (MediaDownloadTask task : downloadTasks)
            if (task.isNamed(name))
                return task;
        return null;
    }

    public void cancelDownload(String name) {
        MediaDownloadTask task = findDownloadTask(name);
        if (task == null)
            return;
        // lastProgress is removed by the task's index before the task itself, because indexOf
        // needs the task still in downloadTasks.
        task.removeDownload();
        lastProgress.remove(downloadTasks.indexOf(task));
        downloadTasks.remove(task);
    }

    // Progress of the download into localPath (CamManager.onDownloadEvent); event 2: done
    public void onDownloadEvent(int event, String localPath, int total, int done) {
        // Every task whose media path equals localPath gets the event, and the argument order
        // changes so that done is passed before total.
        for (MediaDownloadTask task : downloadTasks)
            if (task.getMediaPath().equals(localPath))
                task.onDownloadEvent(localPath, event, done, total);
    }

    // Live stream: bit 1 video, bit 2 audio
    public boolean setStreamRecv(boolean video, boolean audio) {
        // For example, video and audio give mask 3, audio alone 2, and neither 0. The flags change
        // only on a zero reply.
        if (nvcP2PComm.reqP2PDeviceAVMedia(handle, (video ? 1 : 0) | (audio ? 2 : 0)) != 0)
            return false;
        playing = video;
        audioRecving = audio;
        return true;
    }

    // ended: the live view is left; false: a cloud playback takes the channel, and the device keeps
    // the streams it was receiving
    public void closeDataChannel(boolean ended) {
        // The library's streams stop in both cases.
        nvcP2PComm.StopP2PDeviceAVMedia(handle);
        if (ended) {
            playing = false;
            audioRecving = false;
        }
    }

    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean on) { playing = on; }
    public boolean isAudioRecving() { return audioRecving; }
    public void setRenderIndex(int index) { nvcP2PComm.VRNDBindCamYUVTextureRender(handle, index); }
    public void setFrameRate(int fps) { nvcP2PComm.setP2PDevicePlayFps(handle, fps); }
    public void setLandscape(boolean on) { landscape = on; }

    public boolean setVideoMode(int width, int height, int mode) {
        return nvcP2PComm.setVideoEncodeInfor(handle, width, height, 0, mode, 0) == 0;
    }

    public void setBrightness(int value) { nvcP2PComm.sendP2PDeviceMediaCmd(handle, MEDIACMD_BRIGHTNESS, value); }
    public void setContrast(int value) { nvcP2PComm.sendP2PDeviceMediaCmd(handle, MEDIACMD_CONTRAST, value); }

    public void setFlip(boolean flip, boolean mirror) {
        // Bit 1 is flip and bit 2 mirror; for example both give 3.
        nvcP2PComm.sendP2PDeviceMediaCmd(handle, MEDIACMD_FLIP, (flip ? 1 : 0) | (mirror ? 2 : 0));
    }

    // Talk: microphone PCM from CamManager.dispatchData goes out while talking
    public boolean setTalk(boolean on) {
        // talking follows the request only on a zero reply.
        if (nvcP2PComm.reqP2PDeviceTalk(handle, on ? 1 : 0) != 0)
            return false;
        talking = on;
        return true;
    }

    public boolean isTalking() { return talking; }

    public boolean sendTalkAudio(byte[] pcm, int len) {
        // Without an accepted talk session the audio is dropped and false is returned.
        if (!talking)
            return false;
        nvcP2PComm.sendP2PDeviceTalkAudioData(handle, pcm, len);
        return true;
    }

    // Recording on the phone (the status callback also sets isRecording and filePath)
    public boolean startRecord(String path, int mediaType, int fps) {
        // isRecording takes the result, so a failed start clears it.
        isRecording = nvcP2PComm.recordP2PDeviceStartWithType(handle, path, mediaType, fps) == 0;
        return isRecording;
    }

    public void stopRecord() {
        nvcP2PComm.recordP2PDeviceStop(handle);
        // Cleared whatever the library replies.
        isRecording = false;
    }

    public boolean isRecordReady() { return nvcP2PComm.getRecordStatus(handle) > 0; }

    // Snapshot and the camera's latest picture (its row's image path) shown in the lists
    public boolean saveSnapshot(String path) { return nvcP2PComm.saveP2PDevSnapshot(handle, path, 0) == 0; }
    public Bitmap getSnapshotBitmap() { return snapshot; }
    /**
     * BitmapFactory.decodeFile gives null for a file it can't decode, and that null is kept as the
     * snapshot.
     */
    public void reloadSnapshot() { snapshot = BitmapFactory.decodeFile(row.getImagePath()); }

    public void setSnapshotPath(String path) {
        // Sets the path in the row in memory only, then reloads the bitmap from it.
        row.setImagePath(path);
        reloadSnapshot();
    }
}
