/*
 * Holds a device's sleep-mode settings and battery and wake-up readings. SleepCfg and WakeupFun1
 * are bit sets tested against the IPCP_SLEEPCFG_* and IPCP_SLEEPFUIN1_* masks, and the setters
 * change one bit while leaving the others as they are.
 */
package com.zenvonia.p2pComm;

public class P2PDataSleepModeCfg {
	public static final int IPCP_SLEEPCFG_ENABLED = 0x01; 
	public static final int IPCP_SLEEPCFG_MULTISEH_ENB = 0x02; //Wakeup by LAN search 
	public static final int IPCP_SLEEPCFG_SLEPP_LNKIDLE = 0x04; //Sleep when Link IDLE 
	
	public static final int IPCP_SLEEPFUIN1_SUPPORT_PIR = 0x01; //PIR 
	public static final int IPCP_SLEEPFUIN1_SUPPORT_EXT = 0x02;
	
	
	public int Ver;	// Default 0
	public int LastWakeupFlag;
	public int BatRate;
	public int BatVlt;
	public int PirLevel;
	public int IDLEWkTime;
	public int SleepCfg;		// IPCP_SLEEPCFG_* bits
	public int WakeUpTime;
	public int WakeupFun1;	// wakeup Fun bit 
	public int WakeupFun2;	// wakeup Fun bit 
	/**
	 * Reserved 64-byte block, zero-filled by the constructor.
	 */
	public byte[] Resv;
	
	public P2PDataSleepModeCfg(){
		Ver =0;
		LastWakeupFlag =0;
		BatRate =0;
		BatVlt =0;
		PirLevel =0;
		IDLEWkTime =0;
		SleepCfg =0;
		WakeUpTime =0;
		WakeupFun1 =0;
		WakeupFun2 =0;
		Resv = new byte[64];
	}
	
	/**
	 * A set bit is ORed in and a cleared bit is ANDed out, so the other flag bits are kept.
	 */
	void setSleepCfgFlag(int flag, boolean enable ) {
		if ( enable ) {
			SleepCfg |= flag;
		} else {
			SleepCfg &=~flag;
		}
	}

	public boolean ISOpenSleepMode() {
		return (SleepCfg&IPCP_SLEEPCFG_ENABLED)>0;
	} 
	
	public void SetSleepModeOpen(boolean open) {
		setSleepCfgFlag(IPCP_SLEEPCFG_ENABLED, open);
	}
	
	public boolean CanWakeupByLanSeh() {
		return (SleepCfg&IPCP_SLEEPCFG_MULTISEH_ENB)>0 ? true:false;
	}
	
	public void SetWakeupByLanSeh(boolean bSet) {
		setSleepCfgFlag(IPCP_SLEEPCFG_MULTISEH_ENB,bSet);
	}
	
	public boolean ISSleepWhenLinkIDLE() {
		return (SleepCfg&IPCP_SLEEPCFG_SLEPP_LNKIDLE)>0 ? true:false;
	}
	
	public void SetSleepWhenLinkIDLE(boolean bSet) {
		setSleepCfgFlag(IPCP_SLEEPCFG_SLEPP_LNKIDLE,bSet);
	}
	
	public  boolean ISSupportPIRWakeup() {
		return (WakeupFun1&IPCP_SLEEPFUIN1_SUPPORT_PIR)>0 ? true:false;
	}
	
	/**
	 * PIR wake-up is on for any positive level; setWakeupByPIR(0) turns it off.
	 */
	public  boolean ISOpenPIRWakeup() {
		return PirLevel>0 ? true:false;
	}
	
	public void setWakeupByPIR(int nPIRLevel) {
		PirLevel=nPIRLevel;
	}
	
	public void setIdleSleepTmv(int nSec) {
		IDLEWkTime = nSec;
	}
	
	public int getIdleSleepTmv() {
		return IDLEWkTime ;
	}
	
}
