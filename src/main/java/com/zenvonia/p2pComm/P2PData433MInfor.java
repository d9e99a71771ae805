/*
 * Holds a 433M sensor operation's state as public fields, with checks for a running learn and for
 * a learn that found an existing code.
 */
package com.zenvonia.p2pComm;

public class P2PData433MInfor
{
    public static final int IPCP_433MOPER_LEARN = 0x0001;
    public static final int IPCP_433MOPER_DEL = 0x0002;
    public static final int IPCP_433MOPER_SAVENAME = 0x0003;

    public static final int IPCP_433MSTU_NORMAL = 0;
    public static final int IPCP_433MSTU_LEARN_RUN = 1;

    public static final int IPCP_433M_OPSTATUS_LEARN_EXITS = 1;

    public int Ver = 0;
    public int MaxCount = 0;
    public int nStatus = IPCP_433MSTU_NORMAL;
    public int OperStatus = 0;
    public int AlmSenIndex = -1;
    public int AlmTime = 0;
    public int Tag = 0;
    public int RecCount = 0;

    public boolean isLearnRuning()
    {
        return (nStatus == IPCP_433MSTU_LEARN_RUN);
    }

    public boolean isLearnGetAExistsCode()
    {
        return (OperStatus == IPCP_433M_OPSTATUS_LEARN_EXITS);
    }
}
