/*
 * Draws the whole calendar itself in onDraw and maps taps back to cells in onTap. Both use the
 * same heights (title, week row, six day rows) and a seven-column width, so a layout change must
 * be made in both. The title row serves two grids: the days of shownYear and shownMonth, and,
 * while yearSelectShown is set, a 3 by 4 grid of months for pickerYear. The selection is kept
 * apart from the shown month, so the ring appears only while that month is shown.
 */
package com.zenvonia.p2pComm.tools.CustomCalendarView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvonia.BVCAM.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

/**
 * A month calendar: a title row ("<  year-month  >"), the week days (Sunday first) and a grid of
 * the month's days. Marked (scheme) days are drawn on their colour, the selected day is ringed
 * and today is in the theme colour. Tapping a day selects it; the arrows or a horizontal swipe
 * change the month; tapping the title opens the month picker of the year (showYearSelectLayout),
 * whose arrows change the year. Months are 1..12.
 */
public class CalendarView extends View
{
	public interface OnDateSelectedListener
	{
		void onDateSelected(CalendarDay day, boolean isClick);
	}

	public interface OnYearChangeListener
	{
		void onYearChanged(int year);
	}

	public interface OnMonthChangeListener
	{
		void onMonthChanged(int year, int month);
	}

	private OnDateSelectedListener dateSelectedListener;
	private OnYearChangeListener yearChangeListener;
	private OnMonthChangeListener monthChangeListener;
	/**
	 * Kept as the list given, not copied; it may be null, which means no day is marked.
	 */
	private List<CalendarDay> schemeDates;

	private int shownYear;
	private int shownMonth;
	private int selYear;
	private int selMonth;
	private int selDay;
	private boolean yearSelectShown = false;
	/**
	 * Year shown in the month picker; it is read only while yearSelectShown is set.
	 */
	private int pickerYear;

	private float density;
	private int themeColor;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String[] weekDays;
	private String[] monthNames;
	/**
	 * Where the last touch went down, so the release can be judged as a tap or a swipe.
	 */
	private float downX;
	private float downY;

	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		themeColor = getResources().getColor(R.color.clr_AppTheme);
		textPaint.setTextAlign(Paint.Align.CENTER);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * density);
		ringPaint.setColor(themeColor);
		DateFormatSymbols symbols = new DateFormatSymbols();
		String[] days = symbols.getShortWeekdays();	// index 1 = Sunday
		weekDays = new String[7];
		// Shifts by one so weekDays[0] is Sunday, which matches the grid offset of DAY_OF_WEEK
		// minus 1 used in onDraw and onTap.
		for (int i = 0; i < 7; i++)
			weekDays[i] = days[i + 1];
		// Indexed 0..11, so month m is monthNames[m - 1].
		monthNames = symbols.getShortMonths();
		// Starts by showing and selecting today, without calling any listener.
		shownYear = selYear = getCurYear();
		shownMonth = selMonth = getCurMonth();
		selDay = getCurDay();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener)
	{
		dateSelectedListener = listener;
	}

	public void setOnYearChangeListener(OnYearChangeListener listener)
	{
		yearChangeListener = listener;
	}

	public void setOnMonthChangeListener(OnMonthChangeListener listener)
	{
		monthChangeListener = listener;
	}

	public int getCurYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public int getCurMonth()
	{
		// Calendar counts months 0..11; adding 1 gives the 1..12 used throughout this view.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public int getCurDay()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public List<CalendarDay> getSchemeDate()
	{
		return schemeDates;
	}

	public void setSchemeDate(List<CalendarDay> dates)
	{
		// Redraws at once; because the list is not copied, later edits to it appear only on the
		// next redraw.
		schemeDates = dates;
		invalidate();
	}

	public boolean isYearSelectShown()
	{
		return yearSelectShown;
	}

	/**
	 * Shows the months of the year to pick one.
	 */
	public void showYearSelectLayout(int year)
	{
		yearSelectShown = true;
		// The shown month is kept, and it is highlighted in the picker while pickerYear equals its
		// year.
		pickerYear = year;
		invalidate();
	}

	/**
	 * Shows the current month and selects today.
	 */
	public void scrollToCurrent()
	{
		yearSelectShown = false;
		// The month is shown before the day is selected, so the month listener fires before the
		// date listener; isClick false marks the call as coming from code.
		showMonth(getCurYear(), getCurMonth());
		selectDay(getCurYear(), getCurMonth(), getCurDay(), false);
	}

	private void showMonth(int year, int month)
	{
		// The listener hears only of a real change, although the view redraws either way.
		boolean changed = year != shownYear || month != shownMonth;
		shownYear = year;
		shownMonth = month;
		invalidate();
		if (changed && monthChangeListener != null)
			monthChangeListener.onMonthChanged(year, month);
	}

	private void moveMonth(int delta)
	{
		// Counts months from year 0 so the year carries over; e.g. December 2023 plus 1 is
		// 2023*12+11+1 = 24288, which gives year 2024 and month 1.
		int m = shownYear * 12 + (shownMonth - 1) + delta;
		showMonth(m / 12, m % 12 + 1);
	}

	private void selectDay(int year, int month, int day, boolean isClick)
	{
		selYear = year;
		selMonth = month;
		selDay = day;
		invalidate();
		if (dateSelectedListener != null) {
			// A marked day is passed as the list's own object, so the listener sees its scheme;
			// any other day gets a new plain CalendarDay.
			CalendarDay cd = findScheme(year, month, day);
			if (cd == null) {
				cd = new CalendarDay();
				cd.setYear(year);
				cd.setMonth(month);
				cd.setDay(day);
			}
			dateSelectedListener.onDateSelected(cd, isClick);
		}
	}

	private CalendarDay findScheme(int year, int month, int day)
	{
		if (schemeDates != null) {
			for (CalendarDay cd : schemeDates) {
				if (cd.isSameDay(year, month, day))
					return cd;
			}
		}
		return null;
	}

	private float titleHeight()
	{
		return 40 * density;
	}

	private float weekHeight()
	{
		return 28 * density;
	}

	private float rowHeight()
	{
		return 44 * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Six rows fit any month that spans six weeks; resolveSize lets an exact parent size win,
		// or a smaller at-most size.
		int height = (int) (titleHeight() + weekHeight() + 6 * rowHeight());
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float w = getWidth();
		float cellW = w / 7;
		// %02d pads the month, e.g. 2024-03.
		String title = yearSelectShown ? String.valueOf(pickerYear)
				: String.format("%d-%02d", shownYear, shownMonth);
		drawText(canvas, "<", cellW / 2, titleHeight() / 2, 18, 0xFF333333, false);
		drawText(canvas, title, w / 2, titleHeight() / 2, 18, 0xFF333333, true);
		drawText(canvas, ">", w - cellW / 2, titleHeight() / 2, 18, 0xFF333333, false);

		if (yearSelectShown) {
			// Four rows of three months share the height under the title, the same split onTap
			// uses.
			float cellH = (getHeight() - titleHeight()) / 4;
			float monthW = w / 3;
			for (int i = 0; i < 12; i++) {
				float cx = monthW * (i % 3) + monthW / 2;
				float cy = titleHeight() + cellH * (i / 3) + cellH / 2;
				// Highlights the shown month only when the picker is on its year.
				boolean shown = (pickerYear == shownYear && i + 1 == shownMonth);
				drawText(canvas, monthNames[i], cx, cy, 16, shown ? themeColor : 0xFF333333, shown);
			}
			return;
		}

		for (int i = 0; i < 7; i++)
			drawText(canvas, weekDays[i], cellW * i + cellW / 2, titleHeight() + weekHeight() / 2, 12, 0xFF888888, false);

		Calendar cal = Calendar.getInstance();
		// Day 1 of the shown month; its DAY_OF_WEEK minus 1 is the number of empty cells before
		// it, 0 for a Sunday.
		cal.set(shownYear, shownMonth - 1, 1);
		int offset = cal.get(Calendar.DAY_OF_WEEK) - 1;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		float top = titleHeight() + weekHeight();
		// 0.42 of the smaller cell side leaves a gap between neighbouring circles.
		float radius = Math.min(cellW, rowHeight()) * 0.42f;
		for (int day = 1; day <= days; day++) {
			// e.g. with offset 3 (Wednesday), day 1 is cell 3 in row 0, and day 5 is cell 7, the
			// first cell of row 1.
			int cell = offset + day - 1;
			float cx = cellW * (cell % 7) + cellW / 2;
			float cy = top + rowHeight() * (cell / 7) + rowHeight() / 2;
			CalendarDay scheme = findScheme(shownYear, shownMonth, day);
			// The fill is drawn first, so the selection ring and the number go on top of it.
			if (scheme != null) {
				fillPaint.setColor(scheme.getSchemeColor());
				canvas.drawCircle(cx, cy, radius, fillPaint);
			}
			if (selYear == shownYear && selMonth == shownMonth && selDay == day)
				canvas.drawCircle(cx, cy, radius, ringPaint);
			// Today is drawn in the theme colour and in bold, whether or not it is selected.
			boolean today = shownYear == getCurYear() && shownMonth == getCurMonth() && day == getCurDay();
			drawText(canvas, String.valueOf(day), cx, cy, 15, today ? themeColor : 0xFF333333, today);
			// The label sits below the number, 0.65 of the radius down from the centre.
			if (scheme != null && scheme.getScheme() != null && scheme.getScheme().length() > 0)
				drawText(canvas, scheme.getScheme(), cx, cy + radius * 0.65f, 9, 0xFF888888, false);
		}
	}

	private void drawText(Canvas canvas, String text, float cx, float cy, int sizeDp, int color, boolean bold)
	{
		textPaint.setTextSize(sizeDp * density);
		textPaint.setColor(color);
		textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Subtracting the mean of ascent and descent centres the glyphs on cy, instead of putting
		// the baseline there.
		canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only down and up are acted on; move and other events fall through and are still
		// consumed.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - downX;
				// A swipe needs more than a quarter of the width and more horizontal than vertical
				// travel, and it is ignored in the picker; a leftward swipe shows the next month.
				// Otherwise, a release within 10 dp horizontally of the press is a tap, with
				// vertical travel unchecked, and anything in between is ignored.
				if (!yearSelectShown && Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > Math.abs(event.getY() - downY))
					moveMonth(dx < 0 ? 1 : -1);
				else if (Math.abs(dx) < 10 * density)
					onTap(event.getX(), event.getY());
				return true;
		}
		return true;
	}

	private void onTap(float x, float y)
	{
		float cellW = getWidth() / 7f;
		if (y < titleHeight()) {
			// The outer seventh of the width on each side holds an arrow; the middle is the title.
			int step = (x < cellW) ? -1 : (x > getWidth() - cellW) ? 1 : 0;
			// In the picker the arrows step the year and tell the year listener; a tap on the
			// title itself then does nothing.
			if (yearSelectShown && step != 0) {
				pickerYear += step;
				invalidate();
				if (yearChangeListener != null)
					yearChangeListener.onYearChanged(pickerYear);
			} else if (step != 0) {
				moveMonth(step);
			} else if (!yearSelectShown) {
				// Opens the picker on the year of the shown month.
				showYearSelectLayout(shownYear);
			}
			return;
		}
		if (yearSelectShown) {
			float cellH = (getHeight() - titleHeight()) / 4;
			// Row times three, plus column, plus one; e.g. row 2, column 1 picks month 8. The
			// range check drops taps on the bottom or right edge, which would give 13 or more.
			int month = (int) ((y - titleHeight()) / cellH) * 3 + (int) (x / (getWidth() / 3f)) + 1;
			if (month >= 1 && month <= 12) {
				// Picking a month closes the picker without selecting a day.
				yearSelectShown = false;
				showMonth(pickerYear, month);
			}
			return;
		}
		float top = titleHeight() + weekHeight();
		// Taps on the week-day row do nothing.
		if (y < top)
			return;
		Calendar cal = Calendar.getInstance();
		cal.set(shownYear, shownMonth - 1, 1);
		int offset = cal.get(Calendar.DAY_OF_WEEK) - 1;
		// e.g. with offset 3, a tap in row 1, column 2 is cell 9, which is day 7; cells before day
		// 1 or after the last day select nothing.
		int cell = (int) ((y - top) / rowHeight()) * 7 + (int) (x / cellW);
		int day = cell - offset + 1;
		if (day >= 1 && day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH))
			selectDay(shownYear, shownMonth, day, true);
	}
}
