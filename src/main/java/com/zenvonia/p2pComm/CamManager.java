/*
 * Keeps one shared registry of camera devices built from the stored camera rows, along with four
 * window config entries, a sound-bar flag and the last Wi-Fi scan read from the device layer.
 * Creating the manager loads every stored camera and the configs; startAllCams then starts the
 * cameras, and release frees each one and drops the singleton, so the next getInstance reloads
 * from the database. The callback entry points (config data, download progress, flags, talk audio)
 * find a camera by its native handle and pass the event to that CamDevice. Most reads and changes
 * of the camera list hold one reentrant lock.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.database.Cursor;

import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CamManager {
    /**
     * loadCams and the other database calls pass this to DBCamStore, so the no-argument
     * getInstance relies on a context stored earlier by getInstance(Context) or set directly.
     */
    public static Context appContext = null;

    private static CamManager instance = null;
    /**
     * Guards cams, so a lookup never walks the list while another locked method is adding or
     * removing entries.
     */
    private Lock lock = new ReentrantLock();

	public P2PDataWifiInfor wifiInfor;
	public List<P2PDataWifiApItem> wifiApItems;

    /**
     * Slots 0 to 3 hold the entries for keys camwin4_1 to camwin4_4, filled by loadSysCfgs.
     */
    public BeanSysCfg[] sysCfgs = new BeanSysCfg[4];
    public List<CamDevice> cams;
    /**
     * When true, saveCam marks the bean as needing no name update, so the name is neither saved
     * again nor sent to the device.
     */
    private boolean skipNameUpdate;
    /**
     * Stays true until loadCams reads the "sndbar_hide" config.
     */
    private boolean sndbarHidden = true;

    private CamManager(){
        wifiInfor = new P2PDataWifiInfor();
        wifiApItems = new ArrayList<P2PDataWifiApItem>();
        cams = new ArrayList<CamDevice>();
        loadCams();
    }
        
    private CamManager(Context context){
        appContext = context;
        wifiInfor = new P2PDataWifiInfor();
        wifiApItems = new ArrayList<P2PDataWifiApItem>();
        cams = new ArrayList<CamDevice>();
        loadCams();
    }
    
    public static CamManager getInstance(){
        if(instance == null){
            instance = new CamManager();
        }
        return instance;
    }
    
    public static CamManager getInstance(Context context){
        // Only the first call creates the manager; a later call with another context returns the
        // existing instance and leaves appContext unchanged.
        if(instance == null){
            instance = new CamManager(context);
        }
        return instance;
    }
    
    public static void release(){
        if(instance != null){
            // The cameras are freed before the reference is cleared, so the next getInstance
            // builds a new manager from the database.
            instance.releaseCams();
            instance = null;
        }
    }

    private void releaseCams(){
    	lock.lock();
		try{
	    	for(CamDevice tmpcam : cams)
	            tmpcam.release();
	    	
	        cams.clear();
		}finally{
			lock.unlock();
		}
    }

	public boolean readWifiInfo(){
        // Reads the summary for device index 0, then one AP entry per counted network, stopping at
        // the first null item, so the list can be shorter than number; the method always returns
        // true.
        this.wifiInfor = nvcP2PComm.readP2PDevWifiInforData(0, wifiInfor);
        // Any code that synchronizes on wifiApItems never sees the list half refilled.
        synchronized (this.wifiApItems) {
			this.wifiApItems.clear();
			for (int ai = 0; ai < this.wifiInfor.number; ai++) {
				P2PDataWifiApItem wifiApItem = nvcP2PComm.readP2PDevWifiApItem(
						0, ai, new P2PDataWifiApItem());
				if (wifiApItem == null)
					break;
				this.wifiApItems.add(wifiApItem);
			}
		}

        return true;
    }
    
    private void loadCams(){
    	lock.lock();
		try{
	        DBCamStore dbCamStore = DBCamStore.getInstance(appContext);
	        Cursor cursor = dbCamStore.queryCameras();
	        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
	        // skipped and the list stays empty.
	        cursor.moveToFirst();
	        while(cursor.isAfterLast() == false){
	            BeanCam beanCam = BeanCam.ReadCamFromDB(cursor);
	            CamDevice cam = new CamDevice(beanCam);
	            cams.add(cam);
	            cursor.moveToNext();
	        }
	        cursor.close();

	        // The configs and the sound-bar flag are read inside the same locked step, after the
	        // cameras.
	        loadSysCfgs();
	        this.sndbarHidden = dbCamStore.isSysCfgYes("sndbar_hide");
		}finally{
			lock.unlock();
		}
    }
    
    public void startAllCams(){
        for(CamDevice tmpcam : cams)
            tmpcam.start();
    }
    
    public void loadSysCfgs(){
        DBCamStore dbCamStore = DBCamStore.getInstance(appContext);
        this.sysCfgs[0] = dbCamStore.findSysCfgByKey("camwin4_1");
        this.sysCfgs[1] = dbCamStore.findSysCfgByKey("camwin4_2");
        this.sysCfgs[2] = dbCamStore.findSysCfgByKey("camwin4_3");
        this.sysCfgs[3] = dbCamStore.findSysCfgByKey("camwin4_4");
    }
    
    public boolean saveSysCfg(String strVal, int cfgIndex){
        // An index outside 0..3 returns false without touching the database. Otherwise the new
        // value is set, the id returned by insertSysCfg is stored back in the entry, and success
        // means that id is non-zero.
        boolean bRet = false;
        if (cfgIndex < 0)
            return bRet;
        if (cfgIndex > 3)
            return bRet;

        DBCamStore dbCamStore = DBCamStore.getInstance(appContext);
        this.sysCfgs[cfgIndex].m_strValue = strVal;
        this.sysCfgs[cfgIndex].m_nCfgID = (int) dbCamStore.insertSysCfg(this.sysCfgs[cfgIndex]);
        if(this.sysCfgs[cfgIndex].m_nCfgID != 0)
            bRet = true;
        return bRet;
    }

    public CamDevice findCamByUid(String strUID){
    	lock.lock();
		try{
	        // Linear scan with exact, case-sensitive equals; the first match wins.
	        for(CamDevice tmpcam : cams){
	            if(tmpcam.getUid().equals(strUID))
	                return tmpcam;
	        }
	        return null;
		}finally{
			lock.unlock();
		}
    }
    
    public CamDevice findCamById(int camId){
    	lock.lock();
		try{
	        for(CamDevice tmpcam : cams){
	            if(tmpcam.getCamId() == camId)
	                return tmpcam;
	        }
	        return null;
		}finally{
			lock.unlock();
		}
    }
    
    public CamDevice findCamByHandle(long camHandle){
    	lock.lock();
		try{
	        for(CamDevice tmpcam : cams){
	            if(tmpcam.getHandle() == camHandle)
	                return tmpcam;
	        }
	        return null;
		}finally{
			lock.unlock();
		}
    }
    
    public int getCamCount(){
    	lock.lock();
		try{
			return cams.size();
		}finally{
			lock.unlock();
		}
    	
    }
    
    public int getOnlineCount(){
    	lock.lock();
		try{
			int nCount = 0;
	        for(CamDevice tmpcam : cams){
	            if (tmpcam.isOnline())
	                nCount++;
	        }
	        return nCount;
		}finally{
			lock.unlock();
		}
    	
    }
    
    public CamDevice getCamAt(int nIndex){
    	lock.lock();
		try{
	        if(nIndex<0 || nIndex>=cams.size())
	            return null;
	        return cams.get(nIndex);
		}finally{
			lock.unlock();
		}
    }
    
    public CamDevice getOnlineCamAt(int nIndex){
    	lock.lock();
		try{
	        // nIndex counts only online cameras. For example, with [offline A, online B, online
	        // C], index 1 returns C, and any index at or past the online count returns null.
	        int nCount = 0;
	        for(int i=0;i<cams.size();i++){
	            CamDevice tmpcam = cams.get(i);
	            if (tmpcam.isOnline()){
	                if (nCount == nIndex)
	                    return tmpcam;
	                nCount++;
	            }
	        }
	        return null;
    	}finally{
			lock.unlock();
		}
    }
    
    // true if another camera entry with a different id already uses this UID
    public boolean hasDuplicateCam(String strUID, int nCamId){
    	lock.lock();
		try{
	        for(CamDevice tmpcam : cams){
	            // Passing the id of the camera being edited skips its own entry, so saving it with
	            // the same UID returns false.
	            if( tmpcam.getUid().equals(strUID) &&
	                    tmpcam.getCamId() != nCamId){
	                return true;
	            }
	        }
	        return false;
		}finally{
			lock.unlock();
		}
    }

    public void setSkipNameUpdate(boolean skipNameUpdate){
        this.skipNameUpdate = skipNameUpdate;
    }
    
    public int saveCam(BeanCam beanCam){
        DBCamStore dbCamStore = DBCamStore.getInstance(appContext);
        // The camera is saved to the database first. A non-negative id means success and is
        // returned; a negative id skips all in-memory changes.
        int nCamId = (int) dbCamStore.saveCamera(beanCam);
        
        if(nCamId >= 0){
            beanCam.setNeedUpdateCamName(skipNameUpdate==false);
            CamDevice camDevice = findCamById(nCamId);
            // A new id gets a CamDevice added under the lock, and start runs after the lock is
            // released; a known id only gets the new bean.
            if(camDevice == null){
            	beanCam.setID(nCamId);
                camDevice = new CamDevice(beanCam);
                
                lock.lock();
        		try{
        			cams.add(camDevice);
        		}finally{
        			lock.unlock();
        		}
        		
                camDevice.start();
            }else{
                camDevice.updateBean(beanCam);
            }
            
            // For an offline camera the bean is written to the database again; for an online one
            // the name is sent to the device.
            if(camDevice.getCamBean().isNeedUpdateCamName()){
                if(camDevice.isOnline() == false)
                    dbCamStore.saveCamera(beanCam);
                else
                    camDevice.updateDeviceName(beanCam.getName());
            }
        }
        
    	return nCamId;
    }

    public void removeCam(CamDevice camDevice){
        if(camDevice == null)
            return;

        // The camera leaves the database and the native layer before it is freed and dropped from
        // the list under the lock.
        DBCamStore dbCamStore = DBCamStore.getInstance(appContext);
        dbCamStore.deleteCamera(camDevice.getCamId());

        nvcP2PComm.DeleteP2PDevice(camDevice.getHandle());

        lock.lock();
		try{
			camDevice.release();
			cams.remove(camDevice);
		}finally{
			lock.unlock();
		}
    }

    public void setCamFlag(long camHandle, int nFlag){
        // An unknown handle changes nothing; otherwise the flag is stored and applied, and the
        // list screen is refreshed if one exists.
        CamDevice camDevice = findCamByHandle(camHandle);
        if(camDevice == null)
            return;
        camDevice.camFlag = nFlag;
        camDevice.applyCamFlag();

        CamListActivity camListAc = CamListActivity.getInstance();
        if(camListAc != null)
            camListAc.refreshCamList();
    }
    
    public void refreshCam(long camHandle){
        CamDevice camDevice = findCamByHandle(camHandle);
        if(camDevice == null)
            return;

        camDevice.refresh();
    }
    
    public boolean dispatchData(byte[] btBuff, int iLen){
    	boolean bRet = false;
    	
    	lock.lock();
		try{
	        // The same talk-audio buffer goes to every camera while the lock is held; the result
	        // is true if at least one camera accepted it.
	        for(CamDevice tmpcam : cams){
	            if(tmpcam.sendTalkAudio(btBuff, iLen))
	                bRet = true;
	        }
		}finally{
			lock.unlock();
		}
        
        return bRet;
    }

    /**
     * Config data arrived (nvcP2PComm.CallBack_OnRecvP2PDevConfigData): the camera reads it before
     * the screens are told. Returns true for any existing camera.
     */
    public boolean onConfigData(long camHandle, int nCfgId){
        CamDevice camDevice = findCamByHandle(camHandle);
        if(camDevice == null)
            return false;

        camDevice.readConfig(nCfgId);
        return true;
    }
    
    /**
     * Download progress (nvcP2PComm.CallBack_OnP2PDevDownloadEvent) of a file from the camera's SD
     * card into localPath.
     */
    public boolean onDownloadEvent(long camHandle, int nEvent, String localPath, int nTotal, int nDone){
    	// Returns false only when no camera has this handle.
    	CamDevice camDevice = findCamByHandle(camHandle);
        if(camDevice == null)
            return false;
        
        camDevice.onDownloadEvent(nEvent, localPath, nTotal, nDone);
        
    	return true;
    }

}
