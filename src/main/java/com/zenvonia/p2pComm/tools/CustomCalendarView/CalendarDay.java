/*
 * Plain holder of a date (month 1..12) with an optional scheme colour and label; CalendarView
 * finds marked days through isSameDay.
 */
package com.zenvonia.p2pComm.tools.CustomCalendarView;

/**
 * A day of the calendar (month 1..12). A marked (scheme) day is drawn on its scheme colour.
 */
public class CalendarDay
{
	private int year;
	private int month;
	private int day;
	private int schemeColor;
	private String scheme;

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth(int month)
	{
		this.month = month;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public int getSchemeColor()
	{
		return schemeColor;
	}

	public void setSchemeColor(int schemeColor)
	{
		this.schemeColor = schemeColor;
	}

	public String getScheme()
	{
		return scheme;
	}

	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}

	/**
	 * Compares the date only, not the scheme or colour, so when two list entries share a date,
	 * CalendarView's lookup returns the first.
	 */
	boolean isSameDay(int year, int month, int day)
	{
		return this.year == year && this.month == month && this.day == day;
	}
}
