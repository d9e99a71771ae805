package com.zenvonia.p2pComm;

public class P2PDataRecFileInfor
{
	public static final int IPCP_RECFILE_TYPE_ASF_ESN      = 0x00;

	public static final int RECFILES_TAG_CMDV1             = 0x01; // can send IPCMD_REC_PLAYPRE/PLAYNXT/PLAYSTOP
	public static final int RECFILES_TAG_NOPLAY            = 0x80;	// do not support remote play while set

	public int FileCnt = 0;
	public int Tag = 0;		// RECFILES_TAG_CMDV1, RECFILES_TAG_NOPLAY
	public int FileFormat = 0;	//IPCP_RECFILE_TYPE_ASF_ESN

	public boolean isSupportRemotePlay()
	{
		// Remote play is allowed unless bit 7 (0x80) is set.
		return ((Tag & RECFILES_TAG_NOPLAY) == 0);
	}
	public boolean isSupportSDPlayOperExt()
	{
		return (Tag & RECFILES_TAG_CMDV1) != 0;
	}
}
