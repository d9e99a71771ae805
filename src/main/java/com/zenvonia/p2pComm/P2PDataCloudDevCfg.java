/*
 * Holds a device's cloud-storage settings in four ints. Cloud saving and audio recording are
 * single bits of CloudFun1, which are read and changed through mask helpers.
 */
package com.zenvonia.p2pComm;

public class P2PDataCloudDevCfg
{
	public static final int CLDFUN1_ENABLED = (1<<0);	// b0=enable
	public static final int CLDFUN1_REC_AUDIO = (1<<1);

	public int CloudFun1 = 0;
	public int CloudFun2 = 0;
	public int CloudTag1 = 0;
	public int CloudTag2 = 0;

	/**
	 * Takes a bit mask, not a bit index, and returns true if any bit of the mask is set in
	 * CloudFun1.
	 */
	boolean isFunFlagSet(int nFlagPos)
	{
		return (CloudFun1 & nFlagPos) != 0;
	}
	void setFunFlag(int nFlagPos, boolean benb)
	{
		if(benb) CloudFun1 |= nFlagPos;
		else CloudFun1 &= ~nFlagPos;
	}

	public boolean isEnabledCloudSave()
	{
		return isFunFlagSet(CLDFUN1_ENABLED);
	}
	public void setCloudSaveEnabled(boolean benb)
	{
		setFunFlag(CLDFUN1_ENABLED, benb);
	}


	public boolean isEnabledAudioRec() { return isFunFlagSet(CLDFUN1_REC_AUDIO); }
	public void setAudioRecordEnb(boolean benb)
	{
		setFunFlag(CLDFUN1_REC_AUDIO, benb);
	}
}
