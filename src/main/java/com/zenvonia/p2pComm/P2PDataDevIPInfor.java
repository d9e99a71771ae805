/*
 * Holds a camera's name, LED, power-frequency, network and version settings, plus the 64-byte
 * block Recv whose bytes carry capability flags. Byte 0 is a function byte whose flags count only
 * when its bit 7 is set; byte 4 marks a special device, byte 5 holds its work mode and byte 8
 * holds extended flags. The feature getters read these bytes, and setES90PirWorkMode writes byte
 * 5.
 */
package com.zenvonia.p2pComm;

public class P2PDataDevIPInfor
{
	public static final int WORK_LED_CLOSE= 0;
	public static final int WORK_LED_OPEN = 1;
	public static final int WORK_LED_FLASH= 2;

	public static final int POWER_FRQ_DISABLED	= 0;
	public static final int POWER_FRQ_50HZ	= 1;
	public static final int POWER_FRQ_60HZ	= 2;

	public static final int IPCP_DEVICE_RESV_CAMFUN_POS			= (0);
	public static final int IPCP_DEVICE_RESV_CAMFUN_DISABLE_MIC	= (1<<0);
	public static final int IPCP_DEVICE_RESV_CAMFUN_DISABLE_SPK	= (1<<1);
	public static final int IPCP_DEVICE_RESV_CAMFUN_DISABLE_PTZ	= (1<<2);
	public static final int IPCP_DEVICE_RESV_CAMFUN_CUSDEV			= (1<<4);	// b4	1: is customer device
	public static final int IPCP_DEVICE_RESV_CAMFUN_SCH_ALMCLOCK	= (1<<3);	// b3	1: support schedule function of alarm clock(switch)
	public static final int IPCP_DEVICE_RESV_CAMFUN_FHDSTR_REMARK	= (1<<5);	// b5	1: support watermark of FullHD stream
	public static final int IPCP_DEVICE_RESV_CAMFUN_EXT			= (1<<6);	// b6	1: Has system extened Flag
	public static final int IPCP_DEVICE_RESV_CAMFUN_ENB			= (1<<7);	// b7	1: Enabled for this device

	public static final int IPCP_DEVRESVPOS_SPECDEV				= (4);

	public static final int IPCP_DEVICE_RESC_JINCHNLAMP			= (1<<0);	// bit0	1: Is IO-Lamp-Device
	public static final int IPCP_DEVICE_RESC_LJES90PIR				= (1<<1);	// bit1	1: is ES90PIR
	public static final int IPCP_DEVICE_RESV_MICRGB_POS			= (5);
	public static final int IPCP_DEVICE_RESV_MICRGB_ON				= (1<<4);
	public static final int IPCP_DEVICE_RESV_MICRGB_OFF			= ((1<<4)|(1));

	public static final int IPCP_DEVICE_EXTFUN_POS					= 8;
	public static final int IPCP_DEVICE_RESV_FUNEXT_SLEEP			= ((1)<<0);	// support battery sleep mode

	public String CamName = "IPCamera";
	public int WorkLed = WORK_LED_FLASH;
	public int PwrFrq = POWER_FRQ_DISABLED;
	public int CamPort = 80;
	public int UpdateIP = 0;
	public int DHCPEnb = 1;
	public int IP = 0;
	public int NetMask = 0;
	public int Gateway = 0;
	public int DNS = 0;
	public int HDVer = 0;
	public int FWVer = 0;

	/**
	 * The getters read indices 0, 4, 5 and 8, so this array must have at least 9 bytes.
	 */
	public byte[] Recv = new byte[64];
	public boolean isSupportCamFunDef()
	{
		return (Recv[0] & IPCP_DEVICE_RESV_CAMFUN_ENB) > 0;
	}
	public boolean isSupportCamFunMic()
	{
		// When bit 7 of Recv[0] is clear, the disable bits are ignored and the mic counts as
		// supported. Otherwise a set disable bit means unsupported, and the speaker and PTZ checks
		// follow the same pattern. For example, Recv[0] = 0x81 makes the mic unsupported and
		// leaves the speaker supported.
		return !isSupportCamFunDef() || (Recv[0] & IPCP_DEVICE_RESV_CAMFUN_DISABLE_MIC) <= 0;
	}
	public boolean isSupportCamFunSpk()
	{
		return !isSupportCamFunDef() || (Recv[0] & IPCP_DEVICE_RESV_CAMFUN_DISABLE_SPK) <= 0;
	}
	public boolean isSupportCamFunPTZ()
	{
		return !isSupportCamFunDef() || (Recv[0] & IPCP_DEVICE_RESV_CAMFUN_DISABLE_PTZ) <= 0;
	}
	public boolean isDeviceES90PIR()
	{
		return Recv[4] == 2;	//LJ_ES90PIR==2
	}
	public int getES90PirWorkMode()
	{
		// Returns the raw signed byte, so a stored 200 comes back as -56.
		return Recv[5];
	}
	public boolean setES90PirWorkMode(int nMode)
	{
		if(!isDeviceES90PIR())
		{
			return false;
		}
		Recv[5] = (byte) (nMode&0xFF);
		return true;
	}
	public boolean isDeviceSupportSchAlarmClock()	// includes system alarm clock
	{
		return isSupportCamFunDef() && (Recv[0] & IPCP_DEVICE_RESV_CAMFUN_SCH_ALMCLOCK) > 0;
	}
	public boolean isDeviceSupportFullHDRemark()
	{
		return isSupportCamFunDef() && (Recv[0] & IPCP_DEVICE_RESV_CAMFUN_FHDSTR_REMARK) > 0;
	}
	public boolean isSupportCamSleepMode()
	{
		// Sleep support needs three bits: the enable bit 7 and the extended bit 6 of Recv[0], and
		// bit 0 of Recv[8].
		return isSupportCamFunDef() && (Recv[0] & IPCP_DEVICE_RESV_CAMFUN_EXT) > 0 && (Recv[8] & IPCP_DEVICE_RESV_FUNEXT_SLEEP) > 0;
	}
}
