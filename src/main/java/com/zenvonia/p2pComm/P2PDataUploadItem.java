/*
 * Describes one file on the device, and for voice memos it packs a weekly schedule into FileTime:
 * week bits in byte 3, hour in byte 1 and minute in byte 0.
 */
package com.zenvonia.p2pComm;

public class P2PDataUploadItem {
	public static final int MAX_FILE_NAME = 24;	// max value 
	public static final int IPCP_UPFILE_TAG_TRANSING = 0x01;
	
	public String FileName; 	//File Name 
	public int FileSize;
	public int FileTime;
	public int FileType;
	public int Tag;
	
	public P2PDataUploadItem(){
		FileName="";
		FileSize=0;
		FileTime=0;
		FileType=0;
		Tag = 0;
	}
	
	public boolean isUploading(){
		return ((Tag&IPCP_UPFILE_TAG_TRANSING)>0);
	}
	
	/**
	 * Treats 16000 bytes as one second and rounds down, for example 48000 gives "3 Sec".
	 */
	public String GetVocMemoTimelong(){
		return String.format("%d Sec", FileSize / 16000);
	}

	public int GetVocMemoSchWeek(){
		return (FileTime>>24 ) & 0x0FF;
	}
	
	public int GetVocMemoSchHour(){
		return (FileTime>>8 ) & 0x0FF;
	}
	
	public int GetVocMemoSchMin(){
		return (FileTime ) & 0x0FF;
	}
	
	public void SetVocMemoSchWeek(int nWeek){
		// Only byte 3 is replaced; byte 2 of FileTime is never touched by these setters.
		FileTime &= 0x0FFFFFF;
		FileTime |= (nWeek<<24);
	}
	
	public void SetVocMemoSchHour(int nHour){
		FileTime &= 0x0FFFF00FF;
		FileTime |= ((nHour&0xFF)<<8);
	}
	
	public void SetVocMemoSchMin(int nMin){
		FileTime &= 0x0FFFFFF00;
		FileTime |= (nMin&0xFF);
	}
}
