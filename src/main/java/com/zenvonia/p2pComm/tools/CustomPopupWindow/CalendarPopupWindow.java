/*
 * Wraps a PopupWindow that, depending on the mode given to the constructor, shows either a list
 * (modes 1 and 2) or a full-screen calendar (mode 3). The mode constructor inflates the matching
 * layout, and for the calendar it wires the CalendarView callbacks back into this object, which
 * tracks the selected year, month and day. Month changes ask the live activity for data,
 * setSchemeDays turns per-day flags into colored marks, and a selected marked day is forwarded to
 * that activity while the static switch is on. Status bar icon styling is applied when the
 * calendar is built, and show picks a placement per mode.
 */
package com.zenvonia.p2pComm.tools.CustomPopupWindow;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CamAPCnntTipActivity;
import com.zenvonia.BaseESNApp.CamLiveActivity;
import com.zenvonia.BaseESNApp.LiveBrightContrastAdapter;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarDay;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarLayout;
import com.zenvonia.p2pComm.tools.CustomCalendarView.CalendarView;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.DisplayUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The same instance acts as the click, list-item and calendar listener, so each callback checks
 * mode or its own state to decide what to do.
 */
public class CalendarPopupWindow extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener, CalendarView.OnDateSelectedListener, CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener {
    public RelativeLayout rootLayout;
    public ItemSelectListener itemListener;
    public CustomWidthSelfAdaptedListView listView;
    public ImageView closeButton;
    public int screenWidth;
    private int screenHeight;
    private View contentView;
    public CalendarView calendarView;
    private CalendarLayout calendarLayout;
    private TextView monthDayText;
    private TextView currentDayText;
    /**
     * Start at the calendar's current date and follow each onDateSelected, so a close click before
     * any selection reports today.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private DayClickListener dayClickListener;
    Activity activity;
    private int mode;
    private DateTimeTools dateTimeTools;
    /**
     * Keyed by day of month; each value packs color-choice bits above bit 15, and a negative value
     * means no mark for that day.
     */
    private Map<Integer, Integer> dayFlags;
    private int pendingMode = 0;
    public DatePicker datePicker = null;
    LiveBrightContrastAdapter liveAdapter = null;
    CamAPCnntTipActivity.WifiListAdapter tipAdapter = null;
    private final int[] locationBuffer = new int[2];

    /**
     * Static switch shared by every instance; while false, date selections update the header but
     * are not forwarded to the live activity.
     */
    public static boolean isSelectCallbackEnabled = false;
    private static boolean isMiuiDarkMode = false;

    public static ImageView arrowLeft = null;
    public static ImageView arrowRight = null;

    private Rect anchorRect = new Rect();

    /**
     * Builds an empty popup with mode 0; no layout is inflated, so only the two-argument
     * constructor yields a usable window.
     */
    public CalendarPopupWindow(Activity context) {
        super(context);
        setFocusable(true);
        setTouchable(true); //设置PopupWindow可触摸
        setOutsideTouchable(true); //设置非PopupWindow区域可触摸
        activity = context;
        //获取屏幕宽高
        screenWidth = DisplayUtil.getScreenWidth(activity);
        screenHeight = DisplayUtil.getScreenHeight(activity);
        ColorDrawable dw = new ColorDrawable(0x30000000);

        //设置弹框的背景
        setBackgroundDrawable(new BitmapDrawable());
    }

    public CalendarPopupWindow(Activity context, int nMode) {
        this(context);
        // mode must be set before inflateLayout, which reads the field (not its argument) to
        // choose the window size.
        mode = nMode;
        inflateLayout(mode);
    }

    /**
     * Only valid after the mode 1 or 2 constructor, since listView is found only there; the cast
     * throws ClassCastException if the adapter type does not match the mode.
     */
    public void setAdapter(BaseAdapter baseAdapter) {
        if (mode == 1) {
            liveAdapter = (LiveBrightContrastAdapter) baseAdapter;
            listView.setAdapter(liveAdapter);
        } else if (mode == 2) {
            tipAdapter = (CamAPCnntTipActivity.WifiListAdapter) baseAdapter;
            listView.setAdapter(tipAdapter);
        }
        listView.setOnItemClickListener(this);
    }

    private void inflateLayout(int nMode) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (nMode) {
            case 1:
                contentView = inflater.inflate(R.layout.lay_popwin_list, null);
                setContentView(contentView);
                listView = (CustomWidthSelfAdaptedListView) contentView.findViewById(R.id.listview);
                break;
            case 2:
                contentView = inflater.inflate(R.layout.lay_popwin_wifilist, null);
                setContentView(contentView);
                listView = (CustomWidthSelfAdaptedListView) contentView.findViewById(R.id.listview);
                break;
            case 3:
                contentView = inflater.inflate(R.layout.lay_custom_calendarview, null);
                setContentView(contentView);
                dateTimeTools = new DateTimeTools(activity);
                setupCalendar(nMode);
                break;
        }
        // The calendar fills the screen, while the list modes shrink to their content.
        if (mode == 3) {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void setupCalendar(int nMode) {
        if (nMode == 3) {
            // Runs before the views are found, so the status bar style is set as soon as the
            // calendar content exists.
            applyStatusBarTheme();
            rootLayout = (RelativeLayout) contentView.findViewById(R.id.layRootPopwin);
            closeButton = (ImageView) contentView.findViewById(R.id.imgClose);
            closeButton.setOnClickListener(this);

            calendarLayout = (CalendarLayout) contentView.findViewById(R.id.calendarLayout);
            monthDayText = (TextView) contentView.findViewById(R.id.tv_month_day);
            calendarView = (CalendarView) contentView.findViewById(R.id.calendarView);
            calendarView.setOnDateSelectedListener(this);
            calendarView.setOnYearChangeListener(this);
            calendarView.setOnMonthChangeListener(this);
            selectedYear = calendarView.getCurYear();
            selectedMonth = calendarView.getCurMonth();
            selectedDay = calendarView.getCurDay();
            currentDayText = (TextView) contentView.findViewById(R.id.tv_current_day);
            currentDayText.setText(String.valueOf(calendarView.getCurDay()));
            monthDayText.setText(dateTimeTools.formatDate(DateTimeTools.createDate(selectedYear, selectedMonth, selectedDay)));
            monthDayText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In both branches the year picker opens at the selected year; when the layout
                    // reports it is expanded, the header is also reduced to just the year.
                    if (!calendarLayout.isExpand()) {
                        calendarView.showYearSelectLayout(selectedYear);
                    } else {
                        calendarView.showYearSelectLayout(selectedYear);
                        monthDayText.setText(String.valueOf(selectedYear));
                    }
                }
            });
            contentView.findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps the calendar back to today; onDateSelected then updates the header and
                    // stored date if the calendar reports the new day.
                    calendarView.scrollToCurrent();
                }
            });
        }
    }

    @Override
    public void onDateSelected(CalendarDay calendarDate, boolean bFull) {
        monthDayText.setText(dateTimeTools.formatDate(DateTimeTools.createDate(calendarDate.getYear(), calendarDate.getMonth(), calendarDate.getDay())));
        selectedYear = calendarDate.getYear();
        selectedMonth = calendarDate.getMonth();
        selectedDay = calendarDate.getDay();

        // getInstance may return null when no live screen exists, so forwarding is skipped rather
        // than failing.
        CamLiveActivity activity = CamLiveActivity.getInstance();
        if (activity != null && isSelectCallbackEnabled) {
            // Both sides are built with time 00:00:00, so Date.equals compares only the day; the
            // activity is called once for each matching marked entry.
            Date date = DateTimeTools.buildDate(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
            List<CalendarDay> schemeDates = calendarView.getSchemeDate();
            if (schemeDates != null) {
                for (CalendarDay day : schemeDates) {
                    Date d2 = DateTimeTools.buildDate(day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0);
                    if (date.equals(d2)) {
                        activity.onDateSelected(date);
                    }
                }
            }
        }
    }

    @Override
    public void onYearChanged(int year) {
        monthDayText.setText(String.valueOf(year));
    }

    /**
     * Replaces the stored flags and rebuilds every mark for that month, so days missing from the
     * new map lose their marks.
     */
    public void setSchemeDays(Map<Integer, Integer> dayFlags, int currentSize, int year, int month) {
        this.dayFlags = dayFlags;
        buildSchemeDates(currentSize, year, month);
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // Each month swipe asks the live activity for that month's data; nothing is requested
        // while no instance exists.
        CamLiveActivity activity = CamLiveActivity.getInstance();
        if (activity != null) {
            activity.requestCalendar(year, month);
        }
    }

    /**
     * Each present entry from 1 to currentSize becomes one marked day in the given year and
     * month. Missing or negative entries are skipped, and only the bits above bit 15
     * choose the color.
     */
    private void buildSchemeDates(int currentSize, int year, int month) {
        List<CalendarDay> dates = new ArrayList<CalendarDay>();
        for (int i = 1; i <= currentSize; i++) {
            Integer flags = dayFlags.get(i);
            if (flags == null || flags < 0) {
                continue;
            }
            // A non-negative Integer shifts with a zero sign bit. For example 0x00030005 gives
            // flag 3; bit 1 is set, so the pink color wins over the yellow one.
            int flag = flags >> 16;
            if ((flag & 1) > 0) {
                dates.add(createSchemeDate(year, month, i, 0xFFFCC6C6, ""));
            } else if ((flag & 2) > 0) {
                dates.add(createSchemeDate(year, month, i, 0xFFFFE8A0, ""));
            } else {
                dates.add(createSchemeDate(year, month, i, 0xFFE6E6E6, ""));
            }
        }
        // Replaces the whole set of marks, so a currentSize of 0 clears every mark on the
        // calendar.
        calendarView.setSchemeDate(dates);
    }

    private CalendarDay createSchemeDate(int year, int month, int day, int color, String text) {
        CalendarDay date = new CalendarDay();
        date.setYear(year);
        date.setMonth(month);
        date.setDay(day);
        date.setSchemeColor(color);
        date.setScheme(text);
        return date;
    }

    protected void applyStatusBarTheme() {
        // The probe may already apply styles 2 or 3 itself; the branches below then apply the same
        // style again.
        int type = getStatusBarStyle();
        if (type == 1) {
            setMiuiStatusBarDark();
        } else if (type == 2) {
            setStatusBarDarkIcon(activity.getWindow(), true);
        } else if (type == 3) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Sets or clears one vendor bit in the window attributes by reflection. For example, with bit
     * 0x200 and current value 0, dark gives 0x200 and light clears it back to 0. It returns true
     * only when both fields were found and written; from API 24 up it returns false without
     * touching the window.
     */
    public static boolean setStatusBarDarkIcon(Window window, boolean boolDark) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 24) {
            return result;
        }

        if (window != null) {
            //获取window的属性
            WindowManager.LayoutParams lp = window.getAttributes();
            // 通过反射将FLAG_DARK_STATUS_BAR_ICON这个参数暴露出来
            try {
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                //通过反射获取属性对应的整型数据
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (boolDark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads a vendor flag constant by reflection and calls setExtraFlags with it as both value and
     * mask, which turns that flag on; any failure is printed and ignored.
     */
    private void setMiuiStatusBarDark() {
        if (isMiuiDarkMode) {
            Window window = activity.getWindow();
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParamsClass);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                setExtraFlags.invoke(activity.getWindow(), darkModeFlag, darkModeFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the styles in order and returns the first that applies: 1 when the static dark flag is
     * set, 2 when the reflective icon flag is written, 3 from API 23 with the light status bar
     * flag. Below API 19, or when none applies, it returns 0.
     */
    private int getStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (isMiuiDarkMode) {
                return 1;
            }
            if (setStatusBarDarkIcon(activity.getWindow(), true)) {
                return 2;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                return 3;
            }
        }

        return 0;
    }

    public void show(View anchor, int nMode) {
        //显示弹框
        if (nMode == 3) {
            // The calendar content is full screen, so it is centered with no offset.
            showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else if (nMode == 1) {
            showAsDropDown(anchor, 0, 10);
        } else {
            // Any other mode is placed by measured size, above or below the anchor.
            int[] location = calculateLocation(anchor, contentView, nMode);
            showAtLocation(anchor, Gravity.TOP | Gravity.START, location[0], location[1]);
        }
    }

    /**
     * 若弹窗下方空间不够则显示在anchor的上方，否则显示在anchor的下方
     *
     * @param anchor  锚点
     * @param content 要显示的内容
     * @return 计算获得的弹窗位置
     */
    private int[] calculateLocation(View anchor, View content, int nMode) {
        int[] xoff_yoff = new int[2];
        //获取锚点坐标
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);

        // A MeasureSpec of 0 is UNSPECIFIED, so these give the views' natural sizes even before
        // they are laid out.
        anchor.measure(0, 0);
        int anchorHeight = anchor.getMeasuredHeight();
        int anchorWidth = anchor.getMeasuredWidth();
        content.measure(0, 0);
        int measuredWidth = content.getMeasuredWidth();
        int measuredHeight = content.getMeasuredHeight();

        // True when the space below the anchor is too small. For example, with screen height 1920,
        // anchor at y 1700 with height 100 and content height 300, only 120 pixels remain, so the
        // popup goes above at y 1400.
        boolean topShowAble = screenHeight - anchorLocation[1] - anchorHeight < measuredHeight;

        if (topShowAble) {
            setAnimationStyle(R.style.AnimationUpPopup);
            // Centered horizontally: with screen width 1080 and content width 400, x is 540 - 200
            // = 340.
            xoff_yoff[0] = (int) (screenWidth * 0.5 - measuredWidth * 0.5);
            xoff_yoff[1] = anchorLocation[1] - measuredHeight;
        } else {
            setAnimationStyle(R.style.AnimationDownPopup);
            if (nMode == 3) {
                xoff_yoff[0] = (int) (screenWidth * 0.5 - measuredWidth * 0.2);
                xoff_yoff[1] = anchorLocation[1] + anchorHeight + 10;
            } else {
                // Below the anchor, the list mode lines up with the anchor's left edge.
                xoff_yoff[0] = anchorLocation[0];
                xoff_yoff[1] = anchorLocation[1] + anchorHeight;
            }
        }

        return xoff_yoff;
    }

    public void setDayClickListener(DayClickListener dayClickListener) {
        this.dayClickListener = dayClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int nItem, long id) {
        if (mode == 1 || mode == 2) {
            if (itemListener != null) {
                // Dismisses before the callback, so the listener sees a closed popup; with no
                // listener set, the list popup stays open.
                dismiss();
                itemListener.onPopupItemSelected(mode, nItem);
            }
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the close button registers this listener, so closing the calendar reports the last
        // stored date.
        if (mode == 3 && dayClickListener != null) {
            dayClickListener.onDayClick(view, selectedYear, selectedMonth, selectedDay);
        }
    }

    public interface ItemSelectListener {
        /**
         * popMode tells the receiver which list (1 or 2) the item index belongs to.
         */
        void onPopupItemSelected(int popMode, int nItem);
    }

    public interface DayClickListener {
        /**
         * The month is passed as stored from CalendarView, with no conversion.
         */
        void onDayClick(View view, int selectedYear, int selectedMonth, int selectedDay);
    }
}
