/*
 * Holds one device schedule entry and packs several values into its integer fields. For one-time
 * entries, SchMask holds a date as year-offset, month and day bytes; for other entries it holds a
 * bit mask. An RGB colour may also be kept in SchMask bits 7 and up, or else in SchColorPatch. For
 * clock items, SchColorPatch instead holds three byte-sized timing values.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchItem {
	public static final int P2PDEVSCH_TIMER = 1;
	public static final int P2PDEVSCH_ONE	= 2;
	public static final int P2PDEVSCH_DAY	= 3;
	public static final int P2PDEVSCH_WEEK	= 4;
	public static final int P2PDEVSCH_MONTH	= 5;
	
	public static final boolean P2PSCH_24HOURVIEW = false;
	
	public int SchVer;
	public int SchType;
	public int SchHour;
	public int SchMinute;
	public int SchSec;
	public int SchOper;
	public int SchMask;
	public int SchColorPatch;
	
	public P2PDataSchItem(){
		SchVer = 0;
		SchType = P2PDEVSCH_TIMER;
		SchHour = 0;
		SchMinute = 0;
		SchSec = 0;
		SchOper = 0;
		SchMask = 0;
		SchColorPatch = -1;
	}
	
	public boolean isTimerSchItem(){
		return SchType == P2PDEVSCH_TIMER;
	}
	
	/**
	 * Out-of-range types are rewritten in place to one-time, so this getter can change SchType.
	 */
	public int GetSchType(){
		if ( SchType < P2PDEVSCH_TIMER || SchType > P2PDEVSCH_MONTH ){
			SchType = P2PDEVSCH_ONE;
		}
		return SchType;
	}
	
	public String MakeSchTimeStringShow(){
		String schShow;
		schShow = String.format("%02d:%02d:%02d", SchHour, SchMinute, SchSec);
		return schShow;
	}
	
	public boolean isSchmaskSelected(int index){
		return (SchMask & (1<<index)) > 0;
	}
	
	public boolean isSchMaskDateOK(){
		if ( GetSchMaskDateYear() > 2000 && GetSchMaskDateYear() < 2100)
			if ( GetSchMaskDateMonth() > 0 && GetSchMaskDateMonth() < 13 )
				if ( GetSchMaskDateDay() > 0 && GetSchMaskDateDay() < 32 ){
					return true;
				}
		return false;
	}
	
	public String MakeSchOnetimeDateShow(){
		String schShow;
		if ( !isSchMaskDateOK() ){
			schShow = "0000-00-00";
		} else {
			int yr, mon, day;
			yr = GetSchMaskDateYear();
			mon = GetSchMaskDateMonth();
			day = GetSchMaskDateDay();
			schShow = String.format("%04d-%02d-%02d", yr, mon, day);
		}
		return schShow;
	}
	
	/**
	 * SchMask packing is byte 2 = year minus 2000, byte 1 = month, byte 0 = day. For example,
	 * 2024-03-15 is stored as (24<<16)|(3<<8)|15.
	 */
	public int GetSchMaskDateYear(){
		return ((SchMask >> 16)&0xFF)+2000;
	}
	
	public int GetSchMaskDateMonth(){
		return (SchMask >> 8)&0xFF;
	}
	
	public int GetSchMaskDateDay(){
		return (SchMask)&0xFF;
	}
	
	public void SetSchMaskDateValue(int year, int month, int day){
		// Years before 2000 are stored as offset 0 and so read back as 2000, which isSchMaskDateOK
		// then rejects.
		int yr = (year - 2000);
		if ( yr < 0 )
			yr = 0;
		SchMask = (yr << 16) | (month << 8) | day;
	}
	
	/**
	 * Splits a second count into hours, minutes and seconds, for example 3725 becomes "01:02:05".
	 * Hours are not wrapped at 24.
	 */
	public String MakeShowTimerString(int seconds){
		int hour, min, sec,tmpMin;
		hour = seconds / 3600;
		tmpMin = seconds % 3600;
		min = tmpMin / 60;
		sec = tmpMin % 60;
		
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}
		
	/**
	 * When timerAlm is 0 and there is no valid timer colour, the 24-bit colour goes into SchMask
	 * bits 7 to 30. The mask keeps the low 7 bits and bit 31. In every other case the colour
	 * replaces SchColorPatch whole.
	 */
	public void SetRGBLedColor(int rgbColor,int timerAlm){
		if ( timerAlm == 0 && !HaveValidTimerColor() ){
			SchMask &= 0x08000007F;
			SchMask |= ((rgbColor & 0x0FFFFFF)<<7);
		} else {
			SchColorPatch = rgbColor;
		}
	}
	
	public int GetRGBLedColor(){
		int rgb;
		int ledType = 0;
		// The branch here depends on SchType rather than timerAlm, so a timer entry always reads
		// from SchColorPatch. The result always has the alpha byte forced to 0xFF.
		if (SchType != P2PDataSchItem.P2PDEVSCH_TIMER && !HaveValidTimerColor()){
			ledType = (SchMask >> 7);
		} else {
			ledType = SchColorPatch;
		}
		rgb = 0xFF000000 | ledType;
		return rgb;
	}
	
	/**
	 * A positive patch value or any nonzero-positive version counts as a valid timer colour.
	 */
	public boolean HaveValidTimerColor(){
		return SchColorPatch > 0 || SchVer > 0;
	}
	
	public int  GetClockItemTimeAct(){
		return SchColorPatch & 0xFF;
	}
	
	public int GetClockItemTimeDelay(){
		return (SchColorPatch>>8) & 0xFF;
	}
	
	public int GetClockItemRepeat(){
		return (SchColorPatch>>16) & 0xFF;
	}
	
	/**
	 * Packs act, delay and repeat into bytes 0, 1 and 2, each capped at 255. For example, (300,
	 * 10, 2) becomes 255 | 10<<8 | 2<<16.
	 */
	public void SetClockItemTimeValue(int act,int delay,int repeat){
		SchColorPatch = act > 255 ? 255:act;
		SchColorPatch = SchColorPatch | ((delay>=255?255:delay)<<8);
		SchColorPatch = SchColorPatch | ((repeat>255?255:repeat)<<16);
	}
}
