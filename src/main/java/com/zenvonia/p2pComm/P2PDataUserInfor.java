/*
 * Holds a fixed array of user slots where only non-null entries with a non-blank name count as
 * valid. Lookups, duplicate checks and saves address users by their position among valid entries,
 * not by array index. Each method synchronizes on this instance while it scans.
 */
package com.zenvonia.p2pComm;

public class P2PDataUserInfor{
	public static final int IPCP_USERCOUNT_DEF = 6;
	public int UserCount;
	public P2PDataUserItem[] Users;
	
	public P2PDataUserInfor(){
		UserCount = IPCP_USERCOUNT_DEF;
		Users = new P2PDataUserItem[UserCount];
	}
	
	public int GetValidUserCount(){
		int nCount = 0;
		int i;
		if ( Users != null ){
			synchronized (this) {
				for ( i = 0; i < Users.length; i++ ){
					if ( Users[i] != null ){
						if ( Users[i].User.trim().length() > 0 )
							nCount++;
					}
				}
			}
		}
		return nCount;
	}
	
	/**
	 * For example, with slots [A, null, blank, B], index 1 returns B; an index past the valid
	 * users returns null.
	 */
	public P2PDataUserItem GetValidUserItemByIDX(int nIdx){
		int nCount;
		int i;
		P2PDataUserItem itemVud = null;
		if ( Users == null )
			return null;
		nCount = 0;
		synchronized (this) {
			for ( i = 0; i < Users.length; i++ ){
				if ( Users[i] != null ){
					if ( Users[i].User.trim().length() > 0 ){
						if ( nCount == nIdx ){
							itemVud = Users[i];
							break;
						}
						nCount++;
					}
				}
			}
		}
		return itemVud;
	}
	
	/**
	 * Returns false only when another valid user at a different valid index has the same name,
	 * ignoring case. A zero-length name always passes. Pass -1 for a new user so that any match
	 * counts as a duplicate.
	 */
	public boolean CheckValidItemUserOK(P2PDataUserItem userItem,int nCIdx){
		if ( Users == null )
			return false;
		int nCount;
		int i;
		nCount = 0;
		synchronized (this) {
			if ( userItem.User.length() < 1 ) 
				return true;
			for ( i = 0; i < Users.length; i++ ){
				if ( Users[i] != null ){
					if ( Users[i].User.trim().length() > 0 ){
						if ( Users[i].User.compareToIgnoreCase(userItem.User) == 0 ){
							if ( nCIdx != nCount ) //新建用户，而且用户名重复
								return false; 
						}
						nCount++;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Replaces the nCIdx-th valid user. With -1 it fills the first null or blank slot instead, and
	 * when every slot is taken nothing is saved.
	 */
	public void SaveValidItemUserOK(P2PDataUserItem userItem,int nCIdx){
		if ( Users == null )
			return;
		int nCount;
		int i;
		nCount = 0;
		synchronized (this) {
			for ( i = 0; i < Users.length; i++ ){
				if ( Users[i] != null && Users[i].User.trim().length() > 0 ){
					if ( nCount == nCIdx ){
						Users[i] = userItem;
						break;
					}
					nCount++;
				} else {
					if ( nCIdx == (-1) ){ //添加一个新用户
						Users[i] = userItem;
						break;
					}
				}
			}
		}
	}
}
