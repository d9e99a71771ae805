/*
 * Binds the ZGP2PComm native library and relays its events to the app. The class is a long list of
 * static native methods, most taking a long device handle, plus static Callback methods that
 * forward events to CamManager, AlarmManager, P2PCommSev and screen singletons. Events cover
 * device status, video and audio frames, search results, image frames, recording, downloads and
 * config data. Each callback fetches every receiver through getInstance() and skips the ones that
 * return null. m_bInitOK gates the status and recording callbacks, and m_nDecodeMode is read only
 * by isH264HWdecoder.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.BaseESNApp.AppCustomize;
import com.zenvonia.BaseESNApp.AsfPlayerActivity;
import com.zenvonia.BaseESNApp.CamAPCnntTipActivity;
import com.zenvonia.BaseESNApp.CamCfg433MActivity;
import com.zenvonia.BaseESNApp.CamCfgAlarmActivity;
import com.zenvonia.BaseESNApp.CamCfgDDNSActivity;
import com.zenvonia.BaseESNApp.CamCfgDevWifiSetupActivity;
import com.zenvonia.BaseESNApp.CamCfgEMailActivity;
import com.zenvonia.BaseESNApp.CamCfgES90PirMode;
import com.zenvonia.BaseESNApp.CamCfgFTPActivity;
import com.zenvonia.BaseESNApp.CamCfgMiscActivity;
import com.zenvonia.BaseESNApp.CamCfgNTPActivity;
import com.zenvonia.BaseESNApp.CamCfgSDCardRecActivity;
import com.zenvonia.BaseESNApp.CamCfgUserGrpActivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CamLiveActivity;
import com.zenvonia.BaseESNApp.CamRecordView;
import com.zenvonia.BaseESNApp.CamRecordView_HDPro;
import com.zenvonia.BaseESNApp.CamSehActivity;
import com.zenvonia.BaseESNApp.CamShow4Activity;
import com.zenvonia.BaseESNApp.CamShow4Activity_Meiboyi;
import com.zenvonia.BaseESNApp.FragmentRecordingsDownload;
import com.zenvonia.BaseESNApp.LampES90Activity;
import com.zenvonia.BaseESNApp.LightMainActivity;
import com.zenvonia.BaseESNApp.PulgSchActivity;
import com.zenvonia.BaseESNApp.WIFISetupActivity;

public class nvcP2PComm {

	static {
		// Runs once, when the class is first initialized, so every native method and callback in
		// this class depends on it. If the library cannot be found, the resulting
		// UnsatisfiedLinkError propagates out of class initialization and the class cannot be used
		// afterwards.
		System.loadLibrary("ZGP2PComm");
	}

    public native static String getVersion();
    public native static void DestoryP2PComm();

    
    /**
     * Starts false and is never assigned inside this class, so it is set from outside. While it is
     * false, Callback_OnP2PDeviceStatusChanged and Callback_OnP2PDevRecordStatusChanged drop their
     * events entirely. No other callback checks it.
     */
    public static boolean m_bInitOK = false;
	/**
	 * Defaults to 0 and is not written in this class. It is read only by isH264HWdecoder below.
	 */
	public static int m_nDecodeMode;
	/**
	 * Tests for exactly the value 2. For example, a mode of 0 or 1 returns false and a mode of 2
	 * returns true.
	 */
	public static boolean isH264HWdecoder() {
		return (m_nDecodeMode == 2);
	}


    /**
     * The whole body is skipped until m_bInitOK is true, so a status change that arrives earlier
     * is lost rather than queued.
     */
    public static void Callback_OnP2PDeviceStatusChanged(long hHandle, int nStatus){
		if( m_bInitOK ) {
			// CamManager records the new status before any screen is notified, so a screen that
			// reads the camera's flag from its handler already sees the new value.
			CamManager.getInstance().setCamFlag(hHandle, nStatus);

			CamLiveActivity activity = CamLiveActivity.getInstance();
			if (activity != null)
				activity.onDeviceEvent(hHandle, nStatus);

			// The two grid screens get only a refresh request and not the handle or the status.
			// Each is expected to re-read its state from CamManager.
			CamShow4Activity show4Activity = CamShow4Activity.getInstance();
			if (show4Activity != null)
				show4Activity.requestCamListRefresh();

			CamShow4Activity_Meiboyi meiboyiActivity = CamShow4Activity_Meiboyi.getInstance();
			if (meiboyiActivity != null)
				meiboyiActivity.postRefresh();

			// The list screen gets both the handle and the raw status, just as the live screen
			// does.
			CamListActivity listActivity = CamListActivity.getInstance();
			if (listActivity != null)
				listActivity.onDeviceStatusChanged(hHandle, nStatus);
		}
	}
		    
	/**
	 * Unlike the status callback, this one is not gated by m_bInitOK. CamManager refreshes the
	 * camera for the handle, and no screen is notified here.
	 */
	public static void Callback_OnP2PDevMediaParamsChanged(long hHandle) {
    	CamManager.getInstance().refreshCam(hHandle);
	}

    public static void Callback_OnP2PDevRecvVideoData(long hHandle, int frameType, int frameNo, int width, int height, int size, int decodeMode, byte[] pVideoFrame, byte[] sps, byte[] pps){
    	// A null frame is logged and dropped before any screen sees it. The sps and pps arrays are
    	// not checked, so receivers must handle null for them.
    	if( pVideoFrame == null ) {
    		Log.e("nvcP2PComm", "FRME NULL");
			return;
		}

    	// The same array reference goes to up to three screens in turn, so a receiver that
    	// modifies the array changes what the later receivers get. Note that size moves to after
    	// the frame array in each forwarded call, and frame size is given separately from the
    	// array length.
    	CamLiveActivity activity = CamLiveActivity.getInstance();
    	if( activity != null )
			activity.onFrameReceived(hHandle, frameType, frameNo, width, height, decodeMode, pVideoFrame, size, sps, pps);
		CamShow4Activity show4Activity = CamShow4Activity.getInstance();
		if( show4Activity != null )
			show4Activity.deliverFrame(hHandle, frameType, frameNo, width, height, decodeMode, pVideoFrame, size, sps, pps);

		CamShow4Activity_Meiboyi meiboyiActivity = CamShow4Activity_Meiboyi.getInstance();
		if( meiboyiActivity != null )
			meiboyiActivity.dispatchFrame(hHandle, frameType, frameNo, width, height, decodeMode, pVideoFrame, size, sps, pps);

    }
    
    public static void Callback_OnP2PDevRecvAudioData(long hHandle, int id, int pts, byte[] pAudioFrame){
		// P2PCommSev gets the audio frame before the live screen. The live screen receives only
		// the byte count, taken from the array length, and not the data itself.
		P2PCommSev sv = P2PCommSev.getInstance();
		if( sv != null )
			sv.sendFrame(hHandle, pAudioFrame);
		CamLiveActivity activity = CamLiveActivity.getInstance();
		if( activity != null )
			activity.addAudioBytes(pAudioFrame.length);
	}

	public static void CallBack_OnRecvCloudPlayerFrameData(long hHandle, int nType, byte[] nData, int nSize,
			int nTimestamp, int nMode, byte[] sps_data, byte[] pps_data, int dwWidth, int dwHeight, int nMillisecond,
			int nFrameNo) {
		// Frames from cloud playback go only to the live screen, with the arguments in the same
		// order as received.
		CamLiveActivity activity = CamLiveActivity.getInstance();
		if( activity != null )
			activity.onStreamFrame(hHandle, nType, nData, nSize, nTimestamp, nMode, sps_data, pps_data, dwWidth,
					dwHeight, nMillisecond, nFrameNo);
	}
	
	public static void Callback_OnP2PDevRecvOtherData(long hHandle, int size, byte[] pOtherData){
		
	}
	
	/**
	 * Like the status callback, this does nothing until m_bInitOK is true.
	 */
	public static void Callback_OnP2PDevRecordStatusChanged(long hHandle, String filePath, int nStatus){
    	if( m_bInitOK ) {
			CamDevice device = CamManager.getInstance().findCamByHandle(hHandle);
			if( device != null ) {
				// A status of 0 means not recording, and any other value means recording. For
				// example, status 1 sets isRecording to true.
				if( nStatus == 0 )
					device.isRecording = false;
				else
					device.isRecording = true;
				// The path is stored whatever the status, including when recording stops, so
				// filePath keeps the last path reported.
				device.filePath = filePath;
			}

			// The live screen is notified even when no CamDevice matches the handle. It gets only
			// the handle and must look up the state itself.
			CamLiveActivity activity = CamLiveActivity.getInstance();
			if (activity != null)
				activity.onRecordChanged(hHandle);
		}
	}
	
	/**
	 * Search and discovery result keyed by device UID rather than handle. IDs rejected by
	 * AppCustomize are dropped before any screen sees them. The list, AP and WiFi screens take
	 * lanIp; the list also takes newFlag.
	 */
	public static void Callback_OnRecvP2PDevSehResult(String pDevUID, int param1, int param2, int param3, int lanIp,
													  int param5, int port,int newFlag) {

		if( !AppCustomize.getInstance().isValidCameraId(pDevUID) )
			return;

		// Only the search screen receives param1 to param3, param5 and port. It takes them through
		// its adapter field, and the order of the eight arguments matches the callback's own
		// order.
		CamSehActivity activity = CamSehActivity.getInstance();
		if( activity != null )
			activity.adapter.addCamera(pDevUID, param1, param2, param3, lanIp, param5, port,newFlag);

		CamListActivity listActivity = CamListActivity.getInstance();
		if( listActivity != null )
			listActivity.onDeviceEvent(pDevUID, lanIp, newFlag);

		CamAPCnntTipActivity apTipActivity = CamAPCnntTipActivity.getInstance();
		if( apTipActivity != null )
			apTipActivity.onP2PDeviceResult(pDevUID, lanIp);

		WIFISetupActivity wifiActivity = WIFISetupActivity.getInstance();
		if( wifiActivity != null )
			wifiActivity.onDeviceStatus(pDevUID, lanIp);
	}
	
	/**
	 * Image frame dispatch by type. Type 0 is a snapshot for the camera list, and type 4 is routed
	 * to the doorbell handler. Every other type is treated as an alarm.
	 */
	public static void Callback_OnRecvP2PDevImageFrame(long hHandle, int serverId, int recordId, int alarmTime, int type,
			int nFormat, int verify, int offset, int length, byte[] data) {
		if( type == 0 ) {
			CamListActivity activity = CamListActivity.getInstance();
			if (activity != null)
				activity.onSnapshotData(hHandle, length, data);
		} else if( type == 4 ){
			// The doorbell path null-checks AlarmManager and passes only the time and image data,
			// with no server or record IDs.
			AlarmManager alarmManager = AlarmManager.getInstance();
			if( alarmManager != null )
				alarmManager.onDoorbellPressed(hHandle, alarmTime, length, data);
		} else {
			// For an alarm, such as type 1, AlarmManager gets the full record (server, record ID,
			// time, offset and data). The list screen is told only the handle and the type, so it
			// can mark the camera.
			AlarmManager.getInstance().onAlarm(hHandle, serverId, recordId, type, alarmTime, offset, length, data);
			CamListActivity activity = CamListActivity.getInstance();
			if (activity != null)
				activity.onAlarmImage(hHandle, type);
		}
	}
	
	/**
	 * The setup entry points return plain int codes, and nothing in this class interprets them.
	 */
	public static native int InitP2PServer(String host, String port, String account, String pwd,
			short hbtCnt, int version);
	public static native int DEVInitP2PDeviceServer(String uid, String identify, String devpwd, String host, String port,
			String account, String pwd, short hbtCnt, short connType, String extra);
	/**
	 * The WiFi config calls (status, start, stop) take no device handle.
	 */
	public static native int GetWIFIConfigStatus();
	public static native int StartWIFIConfig(String wifissid, String wifipwd, String ipUID, int nEncType, int nChannel,
			int nWifiType );
	public static native int StopWIFIConfig();
	/**
	 * Returns a long, the same type of handle that the per-device natives below and the callbacks
	 * above use. UpdateP2PDevice takes an existing handle and returns a long as well.
	 */
	public static native long AddNewP2PDevice(String pCamId, String account, String pwd);
	public static native long UpdateP2PDevice(long hHandle, String pCamId, String account, String pwd);
	public static native int  DeleteP2PDevice(long hHandle);
	public static native int DevAPWifiInforScan();
	public static native int DevAPWifiInforDoRead();
	/**
	 * Returns the device's reply as a String. The timeout is given in milliseconds.
	 */
	public static native String P2PDevCGIProc(long hHandle, String proto, int timeoutms);
	public static native int P2PDevSnapshotFrameDec(long hHandle, int size, int width, byte[] data, int length);
	public static native int SetMAppPushInfor(String phoneToken, String account, byte[] aesKey, String host, int port,
			int nSvrType);
	
	public native static int reqP2PDeviceAVMedia(long hHandle, int nStream);
	public native static int setP2PDeviceType(long hHandle, int nType);
	/**
	 * The read calls pass in an object of a type and return one of the same type. This pattern
	 * repeats for every read method below.
	 */
	public native static P2PDevMediaType readP2PDeviceMediaParams(long hHandle, P2PDevMediaType params);
	public native static int getP2PDeviceStatus(long hHandle);
	public native static int getP2PDeviceCurrLiveMode(long hHandle);
	public native static int getP2PDeviceLastError(long hHandle);
	public native static int resetP2PDeviceLastError(long hHandle);
	public native static int getP2PDeviceOnlineUserCnt(long hHandle);
	/**
	 * nWidth is passed together with the local path, so the saved snapshot width is chosen by the
	 * caller.
	 */
	public native static int saveP2PDevSnapshot(long hHandle, String localPath, int nWidth);
	
	public native static int getP2PDeviceLinkMode(long hHandle);
	public native static int requP2PDeviceSnapshotImg(long hHandle);
	
	public native static int reqP2PDeviceRelayData(long hHandle, int nStreamID);
	public native static int reqP2PDeviceTalk(long hHandle, int no);

	
	/**
	 * The send calls take an explicit data length next to the array, so the length can be less
	 * than the array size.
	 */
	public native static int sendP2PDeviceMediaCmd(long hHandle, int nCmd, int params);
	public native static int sendP2PDeviceTalkAudioData(long hHandle, byte[] audioData, int nDataLen);
	public native static int sendP2PDeviceUserData(long hHandle, byte[] pData, int nDataLen,int type);
	
	public native static int getDevP2PVersion(long hHandle);

	/**
	 * The argument order here is mode first and handle second, the reverse of every other
	 * per-device native in this class.
	 */
	public native static int setP2PDecoderWorkMode(int nMode, long hHandle);
	/**
	 * Takes a mode with no handle, so it is not tied to a single device.
	 */
	public native static int setH264DecoderMode(int nMode);

	/**
	 * Player status goes only to the ASF player screen. When that screen does not exist, the event
	 * is dropped.
	 */
	public static void CallBack_OnRecvP2PPlayerStatueChanged(int nStatus, int nVersion) {
		AsfPlayerActivity activity = AsfPlayerActivity.getInstance();
		if (activity != null)
			activity.onStatusChanged(nStatus, nVersion);
	}
	
	public static void CallBack_OnRecvP2PPlayerFrameData(int nStreamIdx, int nType, byte[] nData, int nSize,
			int nTimestamp, int nFrameType, byte[] sps_data, byte[] pps_data, int dwWidth, int dwHeight) {

		AsfPlayerActivity activity = AsfPlayerActivity.getInstance();
		if( activity != null ) {
			// nType 1 is video and gets the dimensions and SPS/PPS, nType 2 is audio and gets only
			// the timestamp and data, and any other value is logged at debug level. When the
			// screen does not exist, nothing is logged.
			if( nType == 1 )
				activity.onVideoFrame(nStreamIdx, nTimestamp, nData, nSize, nFrameType, sps_data, pps_data, dwWidth, dwHeight);
			else if( nType == 2 )
				activity.onAudioData(nStreamIdx, nTimestamp, nData, nSize);
			else
				Log.d("nvcP2PComm",String.format("CallBack_OnRecvP2PPlayerFrameData Unknown Stream: %d\n", nType));
		}
		

	}
	
	public native static int P2PCloudIsSupport(long hHandle);
	/**
	 * There are two overloads, and the one with three arguments adds a span in seconds to the GMT
	 * start time. Java picks the overload by the number of arguments.
	 */
	public native static int  P2PCloudHaveThisGMTTimeRec(long hHandle, int nGMTSec);
	public native static int  P2PCloudHaveThisGMTTimeRec(long hHandle, int nGMTSec, int nSeconds);
	public native static int  P2PCloudPlayThisGMTTimeRec(long hHandle, int nGMTSec);
	public native static int  P2PCloudPausePlay(long hHandle);
	public native static int  P2PCloudStopPlay(long hHandle);
	public native static int  P2PCloudSetPlayCacheDir(long hHandle, String localPath);
	
	/**
	 * Cloud config follows the same req/read/set shape: P2PCloudRequDeviceCfg, then
	 * P2PCloudReadDeviceCfg, with P2PCloudSetDeviceCfg to write.
	 */
	public native static P2PDataCloudInfor P2PCloudReadSevInfor(long hHandle, P2PDataCloudInfor info);
	public native static int P2PCloudSetDeviceCfg(long hHandle, P2PDataCloudDevCfg cfg);
	public native static P2PDataCloudDevCfg P2PCloudReadDeviceCfg(long hHandle, P2PDataCloudDevCfg cfg);
	public native static  int  P2PCloudRequDeviceCfg(long hHandle);
	
	public native static P2PDataCloudKeyInfor  P2PCloudReadKeyInfor(long hHandle, int nItemIdx,
			P2PDataCloudKeyInfor info);
	
	/**
	 * The key length is passed explicitly along with the String, and the result is filled into the
	 * res object that is passed in.
	 */
	public native static P2PDataCloudKeyRegRes  P2PCloudRegKey(long hHandle, String pKey, int nKeyLen,
			long lUserID, P2PDataCloudKeyRegRes res);
	
	/**
	 * The time offset in seconds is passed with the start time and duration, so the caller
	 * supplies the time offset rather than the native side working it out.
	 */
	public native static int  P2PCloudStartDownloadCloudSave(long hHandle, int StartTime, int LastSec,
			String pLocalSaveFileName, int nGMTDiffSec);
	public native static int  P2PCloudGetDownloadRemainSec(long hHandle);
	public native static int  P2PCloudStopDownload(long hHandle);
	
	/**
	 * The ASF natives take an int player handle, not the long device handle used elsewhere, so the
	 * two kinds of handle cannot be swapped.
	 */
	public static native int ASFPlayFile(int hPlayer, String localFileName );
	public static native int ASFStopPlay(int hPlayer);
	public static native int ASFPausePlay(int hPlayer, int nPaused);
	public static native int ASFGetPlaySpeed(int hPlayer);
	public static native int ASFisPlaying(int hPlayer);
	public static native int ASFGetPlayFileVRCamType(int hPlayer);
	public static native int ASFGotoTimeV(int hPlayer, int TimePositionV);
	public static native int ASFGetPlayFileTimeLong(int hPlayer );
	public static native int ASFGetPlayFileResultion(int hPlayer );
	public static native int ASFisRuning(int hPlayer);
	/**
	 * The speed is given as a percent.
	 */
	public static native int ASFSetPlaySpeed(int hPlayer, int nPercent);
	
	
	public native static int ELAINGetLibVersion();
	public native static int ELAINGetProtoVersion();
	/**
	 * Channels is a byte, unlike the int channel arguments in the WiFi calls above.
	 */
	public native static int ELAINStartSmartConnection(String servinfor, String ssid, String pwd, byte Channels);
	public native static int ELAINStopSmartConnection();
	public native static int ELAINInitSmartConnection(String ipUID, int nChannelsCnt, int nWifiType);
	
	public native static int StartSehP2PDeviceStatus();

	/**
	 * The VRND render calls are keyed by an int type rather than a device handle.
	 */
	public native static int VRNDGetCameraType(int nType);
	public native static int VRNDSetupCameraType(int nType, int nIsWide);
	public native static int VRNDisVRCam(int nType);
	public native static int VRNDonSurfaceCreated(int nType);
	public native static int VRNDonSurfaceChanged(int nType, int nWidth, int nHeight);
	public native static int VRNDonDrawFrame(int nType);
	public native static int VRNDonLongPress(int nType, int x, int y);
	public native static int VRNDonScroll(int nType, float dx, float dy);
	public native static int VRNDonDoubleTap(int nType, int x, int y);
	public native static int VRNDonSingleTapUp(int nType, int x, int y);
	public native static int VRNDsetVideoScaleMode(int nType, int nMode);
	/**
	 * Returns a float, and VRNDsetScaleFactor takes the same float, so a value read here can be
	 * written back unchanged.
	 */
	public native static float VRNDgetScaleFactor(int nType);
	public native static int VRNDsetScaleFactor(int nType, float fdscale);
	/**
	 * The DEV calls carry no handle, unlike the per-device natives. DEVSetMyLocalIP takes the IP
	 * as an int, the same form as lanIp in the search callback.
	 */
	public native static int DEVSetAVParams(int nCamType, int nW, int nH, int nFPS, int nIVOP, int nVBitrate,
			int nISZ, int nVQ);
	public native static int DEVSetMyLocalIP(int nIP);
	public native static int DEVSendVideoFrameData(byte []pData, int nDLen, int nSendBps);
	public native static int DEVSendAudioFrameData(byte []pData);
	public native static int DEVGetDevStatus();
	public native static int DEVGetDevLastError();
	public native static int DEVGetOnlineUserCnt();
	public native static void DEVDestory();
	
	public native static int VRNDGetRenderMode(int nType);
	/**
	 * The one VRND call keyed by a device handle. It ties that camera to the given texture ID.
	 */
	public native static int VRNDBindCamYUVTextureRender(long hHandle, int nTextureID);
	public native static int VRNDUpdateExtTextureShow(int nType, int nLeft, int nTop, int nSize);

	public native static int VRNDResetVideo(int nType);
	public native static int VRNDGetLenShowMode(int nType);
	public native static int VRNDGetLenShowStatus(int nType);
	public native static int VRNDSwitchVRMode(int nType);
	public native static int VRNDUpdateImageTextureShow(int nType, int nLeft, int nTop, int nSize);
	
	public native static int setDevIRLedOn(long hHandle, int nMode);
	public native static int reqDevIRLedConfig(long hHandle);
	
	/**
	 * These connection controls take only the handle and return int codes, which this class does
	 * not check.
	 */
	public native static int StopP2PDeviceAVMedia(long hHandle);
	public native static int reConnectDevice(long hHandle);
	public native static int closeDeviceConnection(long hHandle);
	public native static int wakeUpP2PDevice(long hHandle);

	public native static int getP2PDevMsgReadStatus(long hHandle);
	public native static int getP2PDevAccoInfor(long hHandle);
	public native static int isP2PDevAlarmOpened(long hHandle);
	

	public native static int haveDevManagePwd(long hHandle);
	/**
	 * The password is passed as a String. setDevAccessPwd takes the old password, the new password
	 * and a config string together.
	 */
	public native static int validDevManagePwd(long hHandle, String pwd);
	public native static int setDevAccessPwd(long hHandle, String oldpwd, String newpwd, String newcfg);
	public native static int resetDevSchInfor(long hHandle, int nType);
	
	/**
	 * Reads the recording status from the native side. CamDevice.isRecording, by contrast, changes
	 * in this class only through Callback_OnP2PDevRecordStatusChanged.
	 */
	public native static int getRecordStatus(long hHandle);
	public native static int recordP2PDeviceStart(long hHandle,String file);
	/**
	 * The typed variant adds a media type and an MP4 codec type to the plain start call above.
	 */
	public native static int recordP2PDeviceStartWithType(long hHandle, String file, int nMediaType, int nMP4CodeType);
	public native static int recordP2PDeviceStop(long hHandle);

	public native static int setDevP2PLinkMode(long hHandle, int nLinkMode );
	public native static int setDevSDCardPlaySpeed(long hHandle, int nSpeed);

	/**
	 * Schedule access has two families, a plain one and a *Type one that adds an nType argument.
	 * Items are addressed by index within the info read first.
	 */
	public native static P2PDataSchInfor readP2PDevSchInfor(long hHandle, P2PDataSchInfor SchInfor);
	public native static  int reqDevSchInfor(long hHandle);
	public native static P2PDataSchItem readP2PDevSchItem(long hHandle, int nItemIdx, P2PDataSchItem SchItem);
	public native static int setDevSchItem(long hHandle, int nItemIdx, P2PDataSchItem SchItem);

	public native static P2PDataSchInfor readP2PDevSchInforType(long hHandle, int nType, P2PDataSchInfor SchInfor);
	public native static  int reqDevSchInforType(long hHandle, int nType);
	public native static P2PDataSchItem readP2PDevSchItemType(long hHandle, int nType, int nItemIdx,
			P2PDataSchItem SchItem);
	public native static int setDevSchItemType(long hHandle, int nType, int nItemIdx, P2PDataSchItem SchItem);

	/**
	 * The caller supplies nMax, the upper bound passed with the save.
	 */
	public native static int saveDevSchInfor(long hHandle, int nMax);
	public native static int saveDevSchInforType(long hHandle, int nType, int nMax);
	
	public native static P2PUserDataBuff readP2PDevUserData(long hHandle, P2PUserDataBuff userDataBuff);
	public native static int reqDevUserInfor(long hHandle);
	/**
	 * Returns a count, which the caller can use as the index range for readP2PDevUserItem.
	 */
	public native static int readP2PDevUserItemCount(long hHandle);
	public native static P2PDataUserItem readP2PDevUserItem(long hHandle, int nItemIdx, P2PDataUserItem userItem);
	public native static int setP2PDevUserItem(long hHandle, int nItemIdx, P2PDataUserItem userItem);
	public native static int saveP2PDevUserInfor(long hHandle);
	public native static int resetP2PDevUserInfor(long hHandle);
	public native static int reqP2PDevSDCardRecConfig(long hHandle);
	
	public native static P2PDataSDCardRecCfg readP2PDevSDCardRecCfg(long hHandle, P2PDataSDCardRecCfg sdCardRecCfg);
	public native static int setP2PDevSDCardRecCfg(long hHandle, P2PDataSDCardRecCfg sdCardRecCfg);
	public native static int setP2PDevSDCardFormat(long hHandle);
	public native static int getDevSchRecvType(long hHandle);
	
	public native static int reqDevMusic(long hHandle);
	/**
	 * Each file is read by index, one String at a time.
	 */
	public native static String readP2PDevMuiscFile(long hHandle, int idx);
	public native static P2PDataMusicInfor readP2PDevMuiscInfor(long hHandle, P2PDataMusicInfor musicInfor);
	
	public native static int clearP2PDevSchTimerItem(long hHandle);
	public native static int clearP2PDevSchTimerItemType(long hHandle, int type);
	/**
	 * Timer items have add, end and delete calls, each with a Type variant that adds an int type.
	 * The clear calls above take no item.
	 */
	public native static int addP2PDevSchTimerItem(long hHandle, P2PDataSchItem info);
	public native static int endP2PDevSchTimerItem(long hHandle, P2PDataSchItem info);
	public native static int delP2PDevSchTimerItem(long hHandle, P2PDataSchItem info);
	public native static int addP2PDevSchTimerItemType(long hHandle, int type, P2PDataSchItem info);
	public native static int endP2PDevSchTimerItemType(long hHandle, int type, P2PDataSchItem info);
	public native static int delP2PDevSchTimerItemType(long hHandle, int type, P2PDataSchItem info);
	
	public native static int reqDevWifiInfor(long hHandle);
	public native static P2PDataWifiInfor readP2PDevWifiInforData(long hHandle, P2PDataWifiInfor wifiInfor);
	public native static P2PDataWifiApItem readP2PDevWifiApItem(long hHandle, int nItemIdx, P2PDataWifiApItem apItem);
	public native static int startP2PDevWifiScan(long hHandle);
	/**
	 * The channel and encryption type are passed as ints, and in1 is passed through unchanged.
	 */
	public native static int setP2PDevWifiConnect(long hHandle, String wifissid, String wifipwd, int nChannel, int in1,
			int nEncType);
	public native static int setP2PDevWifiDisconnect(long hHandle);
	
	/**
	 * Playback of a card file starts at a position given in seconds. The goto call seeks by
	 * seconds, and pauseDevSDCardPlay takes an int flag.
	 */
	public native static int playDevSDCardRecFile(long hHandle, String pRecSDFileName, int nGMSeconds);
	public native static int playDevSDCardRecFileGoto(long hHandle, int nSeconds);
	public native static int pauseDevSDCardPlay(long hHandle, int pause);
	public native static int stopDevSDCardRecFilePlay(long hHandle);
	public native static int setP2PDeviceToSleep(long hHandle);
	public native static int keepP2PDeviceWakeup(long hHandle);
	
	/**
	 * These set encoder parameters for the given handle, all passed as ints with an offset first.
	 */
	public native static int setVideoEncodeInfor(long hHandle, int offset, int Height, int fps, int VK, int VKBR);
	public native static int setVideoCodecLock(long hHandle, int offset, int setqp, int minqp);
	
	public native static  int reqP2PSDCardAllFiles(long hHandle);
	
	public native static P2PDataRecFileInfor readP2PDevRecFileData(long hHandle, P2PDataRecFileInfor recFileInfor);
	/**
	 * Record file items are read by index, in the same way as schedule and user items.
	 */
	public native static P2PDataRecFileItem readP2PDevRecFileItem(long hHandle, int nIdx, P2PDataRecFileItem recItem);
	public native static P2PDataRecPlayMediaInfor readP2PDevRecPlayMediaInfor(long hHandle, 
			P2PDataRecPlayMediaInfor recPlayMediaInfor);
	
	public native static int isDevSDCardPlayerFree(long hHandle);
	public native static int playDevMusic(long hHandle, int nMusic, String szUrl, int nPlayCount);
	public native static int stopDevMusicPlay(long hHandle);
	public native static int setDevMusicPlayMode(long hHandle, int nMode);

	public native static int P2PDevISSupportCGI(long hHandle);
	/**
	 * Source and destination are both path Strings. delDownloadFile removes an entry by its
	 * destination path alone.
	 */
	public native static int addDownloadFile(long hHandle, String sSrc, String sDst, int nPlayCount, int nPlayAll);
	public native static int delDownloadFile(long hHandle, String sDst);
	public native static int delDevSDCardFile(long hHandle, String sSrc);
	/**
	 * The mask and flag are passed as ints, and this class does not interpret them.
	 */
	public native static int resetP2PDevAlarm(long hHandle, int dwMask, int dwFlag);
	
	public native static P2PDataSleepModeCfg readDevSleepModeCfg(long hHandle, P2PDataSleepModeCfg sleepModeCfg);
	/**
	 * The sleep mode calls name the long handle lHandle, but it is the same kind of handle as
	 * hHandle elsewhere.
	 */
	public native static int setDevSleepModeCfg(long lHandle, P2PDataSleepModeCfg sleepModeCfg);
	public native static int reqDevSleepModeCfg(long lHandle);

	/**
	 * Takes an index and a label and no device handle.
	 */
	public native static int P2PUIDGetUIDID(int nUIDIndex, String UIDlbl);

	public native static int ResetNetworkCnnt(int nNetType);
	public native static int setDevNTPSyncTime(long lHandle);

	/**
	 * IP, DDNS, NTP, email, FTP and alarm config each follow req, then read into a given object,
	 * then set with that object.
	 */
	public native static P2PDataDevIPInfor readP2PDevIPInfor(long lHandle, P2PDataDevIPInfor ipInfor);
	public native static int reqDevIPInfor(long lHandle);
	public native static int setP2PDevIPInfor(long lHandle, P2PDataDevIPInfor ipInfor);

	public native static int reqDevDDNSConfig(long lHandle);
	public native static P2PDataDDNSCfg readP2PDevDDNSConfigData(long lHandle, P2PDataDDNSCfg ddnsCfg);
	public native static int setP2PDevDDNSConfig(long lHandle, P2PDataDDNSCfg ddnsCfg);

	public native static int reqDevNTPConfig(long lHandle);
	public native static P2PDataNTPCfg readP2PDevNTPConfigData(long lHandle, P2PDataNTPCfg ntpCfg);
	public native static int setP2PDevNTPConfig(long lHandle, P2PDataNTPCfg ntpCfg);

	public native static int reqDevEMailTestRes(long lHandle);
	/**
	 * The email and FTP test results have their own req and read calls, separate from the config
	 * calls.
	 */
	public native static P2PDataEMailTestRes readP2PDevEMailTestResData(long lHandle, P2PDataEMailTestRes emailTestRes);
	public native static int reqDevEMailConfig(long lHandle);
	public native static P2PDataEMailCfg readP2PDevEMailConfigData(long lHandle, P2PDataEMailCfg emailCfg);
	public native static int setP2PDevEMailConfig(long lHandle, P2PDataEMailCfg emailCfg);

	public native static int reqDevFTPTestRes(long lHandle);
	public native static P2PDataFTPTestRes readP2PDevFTPTestResData(long lHandle, P2PDataFTPTestRes ftpTestRes);
	public native static int reqDevFTPConfig(long lHandle);
	public native static P2PDataFtpCfg readP2PDevFTPConfigData(long lHandle, P2PDataFtpCfg ftpCfg);
	public native static int setP2PDevFTPConfig(long lHandle, P2PDataFtpCfg ftpCfg);

	public native static int reqDevAlarmConfig(long lHandle);
	public native static P2PDataAlarmConfig readP2PDevAlarmConfigData(long lHandle, P2PDataAlarmConfig alarmConfig);
	public native static int setP2PDevAlarmConfig(long lHandle, P2PDataAlarmConfig alarmConfig);

	public native static P2PData433MInfor readP2PDev433MInfor(long lHandle, P2PData433MInfor md433MInfor);
	/**
	 * Sensors are read one at a time by sensorIndex, into the object passed in.
	 */
	public native static P2PData433MSensor readP2PDev433MSensor(long lHandle, int sensorIndex, P2PData433MSensor md433MSensor);
	public native static int reqP2PDev433MInfor(long lHandle);
	/**
	 * The operation is an int code, with a MAC string and an extra int parameter.
	 */
	public native static int doP2PDev433MOper(long lHandle, int oper, String smac, int param);
	public native static int setP2PDevAccessUserDisabled(long lHandle, int disabled);

	/**
	 * The object passed in has type P2PDataAlarmValue, whatever the parameter is named.
	 */
	public native static P2PDataAlarmValue readP2PDevAlarmValue(long lHandle, P2PDataAlarmValue md433MSensor);
	public native static int setP2PDevAlarmOpen(long lHandle, int md433Open);	
	public native static int doDevReboot(long lHandle);	
	public static native int setP2PDevName(long lHandle, String devname);
	public static native int requP2PDevSchClockActive(long lHandle);
	/**
	 * Schedule clock state follows the same read-into-given-object form, with separate request and
	 * reset calls.
	 */
	public static native P2PDataSchClockActive readP2PDevSchClockActive(long lHandle, P2PDataSchClockActive mddSchClockActive);
	public static native int resetP2PDevSchClockActive(long lHandle);

	public static native int setupP2PDevicePushMsg(long lHandle, int md433Open);	
	

	public static native P2PDataAPMode readP2PDevAPModeInfor(long lHandle, P2PDataAPMode apmode);
	public static native int reqDevAPModeInfor(long lHandle);
	public static native int setP2PDevAPModeInfor(long lHandle, P2PDataAPMode apmode);

	public static native P2PDataIRLedConfig readP2PDevIRLedConfigData(long lHandle, P2PDataIRLedConfig ledcfg);
	public static native int setP2PDevIRLedConfig(long lHandle, P2PDataIRLedConfig ledcfg);
	public static native int setDevIRLedControl(long lHandle, int ir_id, int ir_param, int ir_value);

	/**
	 * Sets a message ID for the given type on the device.
	 */
	public static native int setP2PDevLastMsgID(long lHandle, int dwType, int dwID);

	public native static int  setP2PDevicePlayFps(long hHandle,int fps);


	/**
	 * Uses the same nType dispatch as the player frame callback (1 is video, 2 is audio, anything
	 * else is logged). The frames go to the remote handlers keyed by the device handle, not to the
	 * stream index handlers.
	 */
	public static void CallBack_OnRecvP2PSDCardPlayFrame(long lHandle, int nIdx, int nType, byte[] nData, int nSize,
			int nTimestamp, int nFrameType, byte[] sps_data, byte[] pps_data, int dwWidth, int dwHeight) {

		AsfPlayerActivity activity = AsfPlayerActivity.getInstance();
		if( activity != null ) {
			if( nType == 1 )
				activity.onRemoteVideoFrame(lHandle, nTimestamp, nData, nSize, nFrameType, sps_data, pps_data, dwWidth, dwHeight);
			else if( nType == 2 )
				activity.onRemoteAudioData(lHandle, nTimestamp, nData, nSize);
			else
				Log.d("nvcP2PComm",String.format("CallBack_OnRecvP2PSDCardPlayFrame Unknown Stream: %d\n", nType));
		}
	}

	
	public static void CallBack_OnP2PDevDownloadEvent(long pHandle, int nId, String lpFileFullPath,
			int nTotalSize, int nDownloadSize) {

		// CamManager always gets the full progress, including the total and downloaded sizes,
		// first. The screens after it get only the handle and the ID.
		CamManager.getInstance().onDownloadEvent(pHandle, nId, lpFileFullPath, nTotalSize, nDownloadSize);

		FragmentRecordingsDownload activity = null;
		CamRecordView recordView = CamRecordView.getInstance();
		if( recordView != null )
			recordView.onDownloadProgress(pHandle, nId);

		// The download fragment is notified only while a CamRecordView_HDPro instance exists.
		// Without one, the fragment is skipped even if it exists itself.
		if( CamRecordView_HDPro.getInstance() != null ) {
			activity = FragmentRecordingsDownload.getInstance();
			if( activity != null )
				activity.postDownloadEvent(pHandle, nId);
		}

	}

	/**
	 * Only logs the camera ID and status, and no receiver is notified.
	 */
	public static void Callback_OnCamDeviceStatusChanged(int nCamID, int nStatus){
		Log.d("nvcP2PComm", String.format("Callback_OnCamDeviceStatusChanged %d - %d", nCamID, nStatus) );		
	}
	
	public static void CallBack_OnRecvP2PDevConfigData(long hHandle, int nCfgID){
		// String.format's %d accepts the boxed long handle as well as the int ID.
		Log.d("nvcP2PComm", String.format("CallBack_OnRecvP2PDevConfigData :%d, Type: %d\n", hHandle, nCfgID));
		CamManager camManager = CamManager.getInstance();

		// CamManager always sees the config ID before the switch. An ID with no case, such as 100,
		// reaches only CamManager.
		if( camManager != null )
			camManager.onConfigData(hHandle, nCfgID);
		switch(nCfgID) {
			case 166:
				// The WiFi info is read into CamManager before the two WiFi screens are told.
				// Their handlers take no handle, so they must read the result back from there.
				CamManager.getInstance().readWifiInfo();

				WIFISetupActivity activity = WIFISetupActivity.getInstance();
				if (activity != null)
					activity.triggerScan();

				CamAPCnntTipActivity apTipActivity = CamAPCnntTipActivity.getInstance();
				if (apTipActivity != null)
					apTipActivity.onApResult();

				break;

			case 167:
				// The WiFi setup screen is told to go idle and gets no handle.
				WIFISetupActivity wifiActivity = WIFISetupActivity.getInstance();
				if (wifiActivity != null)
					wifiActivity.onIdle();
				break;
			case 0:
				// alarm
				CamCfgAlarmActivity alarmCfgActivity = CamCfgAlarmActivity.getInstance();
				if( alarmCfgActivity != null )
					alarmCfgActivity.onDeviceStatus(hHandle);

				CamListActivity listOnAlarm = CamListActivity.getInstance();
				if( listOnAlarm != null )
					listOnAlarm.onCamUpdated(hHandle);

				CamLiveActivity liveOnAlarm = CamLiveActivity.getInstance();
				if( liveOnAlarm != null )
					liveOnAlarm.onRefreshTools(hHandle);
				break;
			case 1:
				// Dev Wifi
				CamCfgDevWifiSetupActivity devWifiActivity = CamCfgDevWifiSetupActivity.getInstance();
				if( devWifiActivity != null )
					devWifiActivity.onConfigData(hHandle);
				break;
			case 2:
				// S/D card
				if( AppCustomize.getInstance().isRecorderCompatible() ){
					CamDevice device = camManager.findCamByHandle(hHandle);
					if( device != null )
						device.refreshRecordState();
				}
				CamCfgSDCardRecActivity sdCardActivity = CamCfgSDCardRecActivity.getCurrent();
				if( sdCardActivity != null )
					sdCardActivity.onDeviceEvent(hHandle);
				break;

			case 3:
				// Only the record view reacts, using the handle to find the list of recorded
				// files.
				CamRecordView recordView = CamRecordView.getInstance();
				if( recordView != null )
					recordView.onRecFileList(hHandle);
				break;

			case 4:
				// SD Playback
				AsfPlayerActivity playerActivity = AsfPlayerActivity.getInstance();
				if( playerActivity != null )
					playerActivity.onRemotePlayStart(hHandle);
				break;

			case 5:
				// Media info reaches four screens, in order: live, list, light and lamp.
				CamLiveActivity liveOnParams = CamLiveActivity.getInstance();
				if( liveOnParams != null )
					liveOnParams.onInfoChanged(hHandle);

				CamListActivity listOnParams = CamListActivity.getInstance();
				if( listOnParams != null )
					listOnParams.onCamReady(hHandle);

				LightMainActivity lightActivity = LightMainActivity.getInstance();
				if( lightActivity != null )
					lightActivity.onDeviceEvent(hHandle);

				LampES90Activity lampes90 = LampES90Activity.getInstance();
				if( lampes90 != null )
					lampes90.onConfigData(hHandle);

				break;

			case 6:
				// time
				CamCfgNTPActivity ntpActivity = CamCfgNTPActivity.getInstance();
				if( ntpActivity != null )
					ntpActivity.onDeviceChanged(hHandle);
				break;

			case 7:
				// email
				CamCfgEMailActivity emailActivity = CamCfgEMailActivity.getInstance();
				if( emailActivity != null )
					emailActivity.onConfigData(hHandle);
				break;

			case 8:
				// FTP
				CamCfgFTPActivity ftpActivity = CamCfgFTPActivity.getInstance();
				if( ftpActivity != null )
					ftpActivity.onConfigData(hHandle);
				break;

			case 9:
				// DDNS
				CamCfgDDNSActivity ddnsActivity = CamCfgDDNSActivity.getInstance();
				if( ddnsActivity != null )
					ddnsActivity.onDeviceEvent(hHandle);
				break;

			case 10:
				// Group
				CamCfgUserGrpActivity userGrpActivity = CamCfgUserGrpActivity.getInstance();
				if( userGrpActivity != null )
					userGrpActivity.onDeviceUpdated(hHandle);
				break;

			// Misc config. The last error is reset and miscCfgReady is set before any screen is
			// notified, so those screens see the device as ready.
			case 11:
				CamDevice device = camManager.findCamByHandle(hHandle);
				if( device != null ) {
					device.resetLastError();
					device.miscCfgReady = true;
					device.isOnline();
				}

				CamCfgMiscActivity miscActivity = CamCfgMiscActivity.getInstance();
				if( miscActivity != null )
					miscActivity.onCamEvent(hHandle);

				CamCfgES90PirMode pirModeActivity = CamCfgES90PirMode.getInstance();
				if( pirModeActivity != null )
					pirModeActivity.onConfigData(hHandle);

				CamLiveActivity liveOnMisc = CamLiveActivity.getInstance();
				if( liveOnMisc != null )
					liveOnMisc.onModeChanged(hHandle);

				CamConfigFunActivity funActivity = CamConfigFunActivity.getInstance();
				if( funActivity != null )
					funActivity.onCameraUpdated(hHandle);
				break;

			case 12:
				// plug sch
				PulgSchActivity plugSchActivity = PulgSchActivity.getInstance();
				if( plugSchActivity != null )
					plugSchActivity.onDeviceEvent(hHandle);
				break;

			case 13:
				CamCfg433MActivity activity433M = CamCfg433MActivity.getInstance();
				if( activity433M != null )
					activity433M.onDeviceEvent(hHandle);
				break;

			case 162:
				// This ID updates the live screen's battery level and also raises an alarm event
				// on the grid screen.
				CamLiveActivity liveOnBattery = CamLiveActivity.getInstance();
				if( liveOnBattery != null )
					liveOnBattery.onBatteryLevelChanged(hHandle);

				CamShow4Activity_Meiboyi meiboyiActivity = CamShow4Activity_Meiboyi.getInstance();
				if( meiboyiActivity != null )
					meiboyiActivity.onAlarmEvent(hHandle);
				break;

			case 22:
				// ID 22 is the battery rate, distinct from ID 162, and goes only to the live
				// screen.
				CamLiveActivity liveOnBatteryRate = CamLiveActivity.getInstance();
				if( liveOnBatteryRate != null )
					liveOnBatteryRate.onBatteryRateChanged(hHandle);
				break;

			case 21:
				// The list screen is told that a wake-up finished for this handle.
				CamListActivity listOnWake = CamListActivity.getInstance();
				if( listOnWake != null )
					listOnWake.onWakeDone(hHandle);
				break;

			case 160:
				// IDs 160 and 161 use the same email and FTP screens as IDs 7 and 8, but call
				// their test handlers instead of the config handlers.
				CamCfgEMailActivity emailTestActivity = CamCfgEMailActivity.getInstance();
				if( emailTestActivity != null )
					emailTestActivity.onTestEvent(hHandle);
				break;

			case 161:
				// FTP
				CamCfgFTPActivity ftpTestActivity = CamCfgFTPActivity.getInstance();
				if( ftpTestActivity != null )
					ftpTestActivity.onTestEvent(hHandle);


				break;
		}

	}
    
}
