/*
 * Holds one device user account, with Group kept to the range 1 admin to 3 guest and mapped to a
 * zero-based selection index.
 */
package com.zenvonia.p2pComm;

public class P2PDataUserItem {
	public static final int IPCP_USERGRP_ADMIN = 1;
	public static final int IPCP_USERGRP_USER = 2;
	public static final int IPCP_USERGRP_GUEST = 3;
	
	public String User;
	public String Pwd;
	public int Group;
	public int Tag;
	
	public P2PDataUserItem(){
		User="";
		Pwd="";
		Group = 0;
		Tag = 0;
	}
	
	/**
	 * Values below 1 become admin and values above 3 become guest.
	 */
	public void CheckGroupSet(){
		if ( Group < 1 )
			Group = IPCP_USERGRP_ADMIN;
		else if (Group > IPCP_USERGRP_GUEST )
			Group = IPCP_USERGRP_GUEST;
	}
	
	public void SetGroupSelect(int nSeIdx){
		Group = nSeIdx + 1;
		CheckGroupSet();
	}
	
	/**
	 * Maps groups 1 to 3 onto 0 to 2; any other stored value shows as index 1.
	 */
	public int GetGroupSelIndex(){
		int nSel = Group-1;
		if ( nSel < 0 || nSel > 2 )
			nSel = 1;
		return nSel;
	}

}
