/*
 * Plain media state of a device, with bit masks and tests over them. DevType gives the HD and VR
 * classes of a camera, DevFun its light, switch, relay and IR features, and DevState which of
 * those are currently closed or on. The remaining fields carry frame, picture and lamp values.
 */
package com.zenvonia.p2pComm;

/**
 * Live media parameters of a device: the current frame and picture settings, and the device
 * type flags that decide which resolutions it offers.
 */
public class P2PDevMediaType
{
	public static final int DEVTYPE_HDH264	= (1<<0);	// H.264 HD camera (not the old MJPEG kind)
	public static final int DEVTYPE_HD		= (1<<1);	// 720p
	public static final int DEVTYPE_FULLHD	= (1<<2);	// 1080p
	public static final int DEVTYPE_HD2K4K	= (1<<3);	// 2K/4K
	public static final int DEVTYPE_16X9	= (1<<4);	// 16:9 sensor
	public static final int DEVTYPE_VRCAM	= (1<<5);	// panoramic (fisheye) camera

	/**
	 * The values 1..3 are the same numbers as the VR modes of FrameRenderer.setVrMode.
	 */
	public static final int VRMOUNT_NONE	= 0;
	public static final int VRMOUNT_TOP		= 1;	// ceiling
	public static final int VRMOUNT_WALL	= 2;
	public static final int VRMOUNT_DESK	= 3;

	// Device state, read with the media parameters: lights, switches and relay
	public static final int DEVFUN_LEDRGBW		= (1<<0);	// RGBW light
	public static final int DEVFUN_LEDCTL		= (1<<1);	// LED on/off control
	public static final int DEVFUN_LEDPWM0		= (1<<2);	// dimmable lamp on PWM channel 0
	public static final int DEVFUN_LEDALLSW		= (1<<3);	// switch for all LEDs
	public static final int DEVFUN_SMGSW		= (1<<4);	// SMG switch
	public static final int DEVFUN_RELAY		= (1<<5);	// relay output
	public static final int DEVFUN_IRSCH		= (1<<6);	// IR LED schedule

	public static final int DEVSTATE_LEDALL_CLOSED	= (1<<0);
	public static final int DEVSTATE_SMG_CLOSED		= (1<<1);
	public static final int DEVSTATE_RELAY_ON		= (1<<2);

	public static final int PWMLED_HCWHITE	= 1;
	public static final int PWMLED_HCRGBV0	= 2;
	public static final int PWMLED_RGBW2	= 3;

	public int DevFun = 0;		// DEVFUN_* bits
	public int DevState = 0;	// DEVSTATE_* bits
	public int PwmLedType = 0;	// PWMLED_*
	public int IRLED_Opened = 0;	// IR LED, or a plug's switch: nonzero is on
	public int LED_EXTCNT = 0;	// lamp: brightness << 8 | warm rate
	public int LedPwm0 = 0;		// bit 7 on, bits 0-6 level

	public int DevType = 0;		// DEVTYPE_* bits
	public int VRMount = VRMOUNT_NONE;
	public int vdFrame_Width = 0;
	public int vdFrame_Height = 0;
	public int vdFrame_Brightness = 0;	// 0..100
	public int vdFrame_Contrast = 0;	// 0..100
	public int vdFrame_EncodeModeIdx = 0;
	public int PtzSpeed = 0;	// 0 highest .. 4 lowest

	public boolean ISHDH264Device()
	{
		return (DevType & DEVTYPE_HDH264) > 0;
	}
	public boolean ISHDDevice()
	{
		return (DevType & DEVTYPE_HD) > 0;
	}
	public boolean ISFullHDDevice()
	{
		return (DevType & DEVTYPE_FULLHD) > 0;
	}
	public boolean isHD2k4kDevice()
	{
		return (DevType & DEVTYPE_HD2K4K) > 0;
	}
	public boolean isCam16X9ResluCam()
	{
		return (DevType & DEVTYPE_16X9) > 0;
	}
	public boolean isVRCam()
	{
		return (DevType & DEVTYPE_VRCAM) > 0;
	}
	/**
	 * Both conditions are required: a camera without DEVTYPE_VRCAM gives false whatever VRMount
	 * holds.
	 */
	public boolean isVRCamTopMount()
	{
		return isVRCam() && VRMount == VRMOUNT_TOP;
	}
	public boolean isVRCamWallMount()
	{
		return isVRCam() && VRMount == VRMOUNT_WALL;
	}
	public boolean isVRCamDeskMount()
	{
		return isVRCam() && VRMount == VRMOUNT_DESK;
	}

	/**
	 * Each test reads one DevFun or DevState bit. The PWM type tests compare PwmLedType for
	 * equality, so at most one of them is true.
	 */
	public boolean SupportLEDRGBW()		{ return (DevFun & DEVFUN_LEDRGBW) != 0; }
	public boolean SupportLedCtl()		{ return (DevFun & DEVFUN_LEDCTL) != 0; }
	public boolean SupportLedPwm0()		{ return (DevFun & DEVFUN_LEDPWM0) != 0; }
	public boolean SupportLedAllSwitch()	{ return (DevFun & DEVFUN_LEDALLSW) != 0; }
	public boolean ISSupportSMGSw()		{ return (DevFun & DEVFUN_SMGSW) != 0; }
	public boolean SupportRelay()		{ return (DevFun & DEVFUN_RELAY) != 0; }
	public boolean SupportIRSch()		{ return (DevFun & DEVFUN_IRSCH) != 0; }
	public boolean LEDAllSwitchIsClosed()	{ return (DevState & DEVSTATE_LEDALL_CLOSED) != 0; }
	public boolean ISSMGClosed()		{ return (DevState & DEVSTATE_SMG_CLOSED) != 0; }
	public boolean isRelayON()		{ return (DevState & DEVSTATE_RELAY_ON) != 0; }
	/**
	 * LedPwm0 0x85 means on at level 5, and 0x05 means the same level but off.
	 */
	public boolean isLedPwm0Opened()	{ return (LedPwm0 & 0x80) != 0; }
	/**
	 * The level is masked to 0..127, so the byte is never negative.
	 */
	public byte getLedPwm0Value()		{ return (byte)(LedPwm0 & 0x7f); }
	public boolean isPwmLedHCWhite()	{ return PwmLedType == PWMLED_HCWHITE; }
	public boolean isPwmLedHCRGBV0()	{ return PwmLedType == PWMLED_HCRGBV0; }
	public boolean isPwmLedRGBW2()		{ return PwmLedType == PWMLED_RGBW2; }

	/** The colour a title shows for an LED colour: the colour itself, opaque. */
	public int MakeLedShowColor(int color)
	{
		// Replaces any alpha in the input with full alpha: 0x12345678 becomes 0xFF345678, so a
		// colour passed with alpha 0 still shows.
		return 0xFF000000 | (color & 0xFFFFFF);
	}
}
