/*
 * Static helpers convert between epoch milliseconds, Date and Calendar fields using the default
 * time zone and locale, and format or parse dates with fixed patterns. Months passed in and
 * returned are 1-based, and buildDate turns them into the zero-based form Date expects;
 * getMidnight, getStartOfDay and createMidnightDate all go through it. Instance members hold a
 * Context for locale-dependent formatting and two parallel tables that getTimeZoneName searches to
 * turn a UTC offset in seconds into a zone label.
 */
package com.zenvonia.p2pComm.tools;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zenvonia.p2pComm.CamDevice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeTools {
	
	public static String formatTime(long tmsec)
	//长整型转时间字符串
	{
		// Only the time of day is formatted, in the default time zone, so the date part of tmsec
		// is dropped.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		Date date = new Date(tmsec);		//转换成Date
		return simpleDateFormat.format(date);
	}

	public static int getYear(long tmsec){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(tmsec);
		return calendar.get(Calendar.YEAR);
	}

	public static int getMonth(long tmsec){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(tmsec);
		// Calendar.MONTH is zero-based, so January yields 0 + 1 = 1.
		return calendar.get(Calendar.MONTH)+1;
	}

	public static long toMillis(Date time)
	//Date对象转时间戳
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		return calendar.getTimeInMillis();
	}

	public static int getDayOfMonth(long tmsec) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(tmsec);
		return calendar.get(Calendar.DATE);
	}

	public static int getDayOfMonth(Date tmDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(tmDate);
		return calendar.get(Calendar.DATE);
	}

	/**
	 * Day 0 rolls back to the last day of the previous month. Because month is taken 1-based but
	 * passed as a zero-based index, month 2 resolves to the last day of February, and the returned
	 * DATE is that month's length (28 or 29).
	 */
	public static int getDaysInMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, 0);
		return calendar.get(Calendar.DATE);
	}

	public static int getDayOfWeek(Date tmdate)
	// Sunday -> Saturday ==> 1 -> 7
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(tmdate);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	public boolean isChineseLocale(Context context) {
		String language = context.getResources().getConfiguration().locale.getLanguage();
		// Only the language code of the configured locale is checked, so every Chinese locale
		// returns true whatever its region.
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	public static Date createDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// The 1-based month becomes Calendar's zero-based index. The time of day stays that of the
		// current moment, because only year, month and day are set.
		calendar.set(year, month - 1, day);
		return calendar.getTime();
	}

	public String formatDate(Date tmdate)
	//Date对象转日期字符串
	{
		// Uses the context given to the Context constructor. The Chinese pattern writes the date
		// with year, month and day markers, and other locales get an abbreviated month name, the
		// day and the year.
		if (isChineseLocale(context))
			return new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(tmdate);
		else
			return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(tmdate);
	}

	public static String formatDateDefault(Date tmdate)
	{
		return DateFormat.getDateInstance().format(tmdate);
	}

	public static String formatDateTime(Date tmdate)
	{
		return DateFormat.getDateTimeInstance().format(tmdate);
	}

	public static Date parseDateTime(String strFmt)
	{
		// Time fields are separated by hyphens, not colons. Input that does not match logs the
		// stack trace and yields null, so callers must check the result.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		Date dt =  null;
		try {
			dt = simpleDateFormat.parse(strFmt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	}

	public static String getDayOfMonthAsString()
	{
		// Day of month for the current moment, as a decimal string with no padding.
		return "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	@SuppressLint("SimpleDateFormat")
	public static boolean isSameDay(Date firstDay, Date secondDay) {
		// Both values are formatted as local calendar dates and compared, so two times hours apart
		// on the same local day match.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(firstDay).equals(dateFormat.format(secondDay));
	}

	public static Date getMidnight(Date tmDt) {
		Calendar calTmDt = Calendar.getInstance();
		calTmDt.setTime(tmDt);
		// Adds 1 to the zero-based month because createMidnightDate expects 1-based months, which
		// buildDate converts back.
		return createMidnightDate(calTmDt.get(Calendar.YEAR),
								  calTmDt.get(Calendar.MONTH)+1,
								  calTmDt.get(Calendar.DAY_OF_MONTH));
	}

	public static Date createMidnightDate(int yy, int mm, int dd) {
		return buildDate(yy, mm, dd, 0, 0, 0);
	}

	public static Date getStartOfDay(Date tmDt) {
		Calendar dtCal = Calendar.getInstance();
		dtCal.setTime(tmDt);
		return buildDate(dtCal.get(Calendar.YEAR),
			 	 		 dtCal.get(Calendar.MONTH)+1,
						 dtCal.get(Calendar.DAY_OF_MONTH),
						 0, 0, 0);
	}

	public static Date createDeviceDate(CamDevice devInfo, int ts) {
		Date dtDev = new Date();
		// ts is in seconds, and multiplying by 1000L keeps the product in long arithmetic so large
		// timestamps do not overflow int. When the device reports a DST error, one hour is taken
		// off: ts 7200 gives 3 600 000 ms instead of 7 200 000.
		long tsInMillis = ts * 1000L;
		if (devInfo != null && devInfo.getCamBean().isDevDSTError())
			tsInMillis -= 3600*1000;
		dtDev.setTime(tsInMillis);
		return dtDev;
	}

	// Date expects years since 1900 and zero-based months
	public static Date buildDate(int year, int month, int day, int hour, int minute, int second)
	{
		// Years above 2010 are treated as full years and shifted to the 1900-based form, so 2015
		// becomes 115. A month of 3 becomes index 2, and the Date is built in local time.
		if (year > 2010)
			year -= 1900;
		if (month > 0)
			month = month - 1;
		return new Date(year, month, day, hour, minute, second);
	}

	Calendar calendar = null;
	private Context context;

	/**
	 * Parallel to zoneOffsets: entry i labels offset zoneOffsets[i], so both arrays must keep the
	 * same length (41) and the same order.
	 */
	private final String[] zoneNames = {
		"UCT_-11",
		"UCT_-10",
		"NAS_-09",
		"PST_-08",
		"MST_-07",
		"MST_-07",
		"CST_-06",
		"UCT_-06",
		"UCT_-05",
		"EST_-05",
		"AST_-04",
		"UCT_-04",
		"UCT_-03",
		"EBS_-03",
		"NOR_-02",
		"EUT_-01",
		"UCT_000",
		"GMT_000",
		"MET_001",
		"MEZ_001",
		"UCT_001",
		"EET_002",
		"SAS_002",
		"IST_003",
		"MSK_003",
		"UCT_004",
		"UCT_005",
		"UCT_5:30",
		"UCT_006",
		"UCT_007",
		"CST_008",
		"CCT_008",
		"SST_008",
		"AWS_008",
		"JST_009",
		"KST_009",
		"UCT_010",
		"AES_010",
		"UCT_011",
		"UCT_012",
		"NZS_012"
	};

	// Offsets from UTC in seconds, one per entry of zoneNames
	public int[] zoneOffsets = {
		-39600,
		-36000,
		-32400,
		-28800,
		-25200,
		-25200,
		-21600,
		-21600,
		-18000,
		-18000,
		-14400,
		-14400,
		-10800,
		-10800,
		-7200,
		-3600,
		0,
		0,
		3600,
		3600,
		3600,
		7200,
		7200,
		10800,
		10800,
		14400,
		18000,
		19800,
		21600,
		25200,
		28800,
		28800,
		28800,
		28800,
		32400,
		32400,
		36000,
		36000,
		39600,
		43200,
		43200
	};

	public DateTimeTools() {
	}

	public DateTimeTools(Context context) {
		this.context = context;
	}

	// Index of the matching offset, or of the nearest lower one; -1 when out of range
	private int findZoneIndex(long utz)
	{
		int maxOffsIdx = 0;
		boolean diffSign = false;
		// Relies on zoneOffsets being in non-decreasing order. An exact match returns the first
		// equal entry, so 28800 gives index 30. For 20000, the smaller entries set diffSign, the
		// first larger one (21600 at index 28) ends the search, and 27 (19800) is returned. A
		// value below the first offset or above the last gives -1.
		for (int i = 0; i < zoneOffsets.length; i++)
		{
			if (zoneOffsets[i] == utz)
				return i;
			else if (zoneOffsets[i] < utz)
			{
				diffSign = true;
				continue;
			}
			else if (diffSign)
			{
				maxOffsIdx = i;
				if (maxOffsIdx > 0)
					maxOffsIdx -= 1;
				return maxOffsIdx;
			}
		}
		return -1;
	}

	public String getTimeZoneName(int utz)
	{
		// An empty string means the offset lies outside the table's range.
		int zoneIdx = findZoneIndex(utz);
		if (zoneIdx >= 0) {
			return zoneNames[zoneIdx];
		}
		return "";
	}

}
