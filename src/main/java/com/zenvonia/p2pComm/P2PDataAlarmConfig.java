/*
 * Plain fields for a device's alarm settings, with accessors that read and write single bits.
 * AlarmSupport holds what the device can do, while AlarmFlag, AlarmIO and VoiceAlmLevel hold
 * settings that are packed together with other values.
 */
package com.zenvonia.p2pComm;

/**
 * Alarm settings of a device. The screens compare and copy it field by field with FieldComparer
 * (which skips AlarmPTZCall and AlarmSupport), so it declares no constants: the bits are named
 * where they are read.
 */
public class P2PDataAlarmConfig
{
	public int MoveDetLevel = 0;
	public int AlarmInterval = 30;	// seconds
	public int PIRAlmLevel = 0;		// 0 off; 0x78 on, or 1..3 with isPIRAlmSupportLev3
	public int VoiceAlmLevel = 0;	// low 7 bits: level, bit 7: warning tone
	public int AlarmIO = 0;			// low 7 bits: input mode, bit 7: alarm output on
	public int AlarmFlag = 0;		// bit 0 OSD, bit 1 433M alarm, bit 2 gas alarm
	public int EmailAlarm = 0;
	public int FTPAlarm = 0;
	public int AlarmSCH = 0;		// 1: alarm only within the schedule
	public int TampRngLow = 0;		// 0.1 degree C; 0/0: unset
	public int TampRngHi = 0;
	public int AlarmPTZCall = 0;	// preset called on alarm, 0: none
	public int AlarmSupport = 0;	// bit 0 IO, 1 voice, 2 PIR, 3 PIR 3 levels, 4 433M, 5 gas, 6 temperature
	// Schedule: day 0..6, three ints of 32 bits, one bit per 15 minutes
	public int SchData0_0 = 0;
	public int SchData0_1 = 0;
	public int SchData0_2 = 0;
	public int SchData1_0 = 0;
	public int SchData1_1 = 0;
	public int SchData1_2 = 0;
	public int SchData2_0 = 0;
	public int SchData2_1 = 0;
	public int SchData2_2 = 0;
	public int SchData3_0 = 0;
	public int SchData3_1 = 0;
	public int SchData3_2 = 0;
	public int SchData4_0 = 0;
	public int SchData4_1 = 0;
	public int SchData4_2 = 0;
	public int SchData5_0 = 0;
	public int SchData5_1 = 0;
	public int SchData5_2 = 0;
	public int SchData6_0 = 0;
	public int SchData6_1 = 0;
	public int SchData6_2 = 0;

	public boolean isSupportIO()
	{
		return (AlarmSupport & 0x01) > 0;
	}
	public boolean isSupportVOICE()
	{
		return (AlarmSupport & 0x02) > 0;
	}
	public boolean isSupportPIR()
	{
		return (AlarmSupport & 0x04) > 0;
	}
	public boolean isPIRAlmSupportLev3()
	{
		// Decides how PIRAlmLevel is used: with this bit set the level runs 1..3, otherwise it is
		// only 0 or 0x78.
		return (AlarmSupport & 0x08) > 0;
	}
	public boolean isSupport433M()
	{
		return (AlarmSupport & 0x10) > 0;
	}
	public boolean isSupportGas()
	{
		return (AlarmSupport & 0x20) > 0;
	}
	public boolean isSupportTempAlm()
	{
		return (AlarmSupport & 0x40) > 0;
	}

	/**
	 * Strips the alarm output bit, so AlarmIO 0x83 gives input mode 3.
	 */
	public int GetAlarmIOInputSet()
	{
		return AlarmIO & 0x7F;
	}
	public boolean isAlarmOutChecked()
	{
		return (AlarmIO & 0x80) > 0;
	}
	/**
	 * Keeps the input mode in the low 7 bits: setAlarmIOSet(5, true) gives 0x85, and an input of
	 * 0x85 with out false gives 5.
	 */
	public void setAlarmIOSet(int input, boolean out)
	{
		AlarmIO = (input & 0x7F) | (out ? 0x80 : 0);
	}

	/**
	 * VoiceAlmLevel 0x82 gives level 2, and isWarnToneChecked reads the tone bit.
	 */
	public int GetVoiceAlarmDetLevel()
	{
		return VoiceAlmLevel & 0x7F;
	}
	public boolean isWarnToneChecked()
	{
		return (VoiceAlmLevel & 0x80) > 0;
	}
	/**
	 * Same packing as setAlarmIOSet: tone true with level 2 gives 0x82, and a level above 127
	 * loses its high bits.
	 */
	public void SetVoicelevelValue(boolean tone, int level)
	{
		VoiceAlmLevel = (level & 0x7F) | (tone ? 0x80 : 0);
	}

	public int GetAlarmPTZPresetCall()
	{
		return AlarmPTZCall;
	}

	// The OSD flag is a setting, not a capability, despite the name.
	public boolean isSupportOSD()
	{
		return (AlarmFlag & 0x01) > 0;
	}
	/**
	 * Changes only the OSD bit, so the 433M and gas bits in AlarmFlag stay as they are.
	 */
	public void setOSDISChecked(boolean on)
	{
		setAlarmFlag(0x01, on);
	}
	public boolean is433MAlmOpened()
	{
		return (AlarmFlag & 0x02) > 0;
	}
	public void Set433MAlmOpened(boolean on)
	{
		setAlarmFlag(0x02, on);
	}
	public boolean isGasAlmOpened()
	{
		return (AlarmFlag & 0x04) > 0;
	}
	public void SetGasAlmOpened(boolean on)
	{
		setAlarmFlag(0x04, on);
	}

	/**
	 * Sets or clears the given mask and leaves the other bits untouched: with AlarmFlag 0x05,
	 * clearing 0x04 leaves 0x01.
	 */
	void setAlarmFlag(int flag, boolean on)
	{
		if ( on ) {
			AlarmFlag |= flag;
		} else {
			AlarmFlag &= ~flag;
		}
	}
}
