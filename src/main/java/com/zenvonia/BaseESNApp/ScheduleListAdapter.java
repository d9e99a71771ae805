/*
 * Shows one device's schedules for a single mode. Every call reads the list afresh from
 * CamDevice.getSchItemList(mode), so the adapter holds no copy and notifyChanged only asks the
 * view to redraw. getView picks an icon by schedule type, builds a headline with formatSchedule
 * and a detail line with getDetailText, and colors both by whether the schedule's operation is off
 * or on. The mode sets the status wording: clock mode shows ring time, delay and repeat, LED mode
 * shows LED on or off, relay mode shows plug on or off, and any other mode asks the device whether
 * it is a light.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataSchInfor;
import com.zenvonia.p2pComm.P2PDataSchItem;

import java.util.List;

public class ScheduleListAdapter extends BaseAdapter {

	private Context context = null;
	private CamDevice device = null;
	private int mode = 0;
	/**
	 * getView indexes this by GetSchType() minus one, so the order must follow the schedule type
	 * numbering that starts at 1.
	 */
	public int[] schIcons;
	/**
	 * Index 0 is Sunday, matching bit 0 of a weekly schedule's SchMask in getDetailText.
	 */
	public String[] weekdayNames;

	public ScheduleListAdapter(Context ctx, CamDevice dev, int mode) {
		this.context = ctx;
		this.device = dev;
		this.mode = mode;
		schIcons = new int[5];
		schIcons[0] = R.drawable.sch_timer;
		schIcons[1] = R.drawable.sch_one;
		schIcons[2] = R.drawable.sch_day;
		schIcons[3] = R.drawable.sch_week;
		schIcons[4] = R.drawable.sch_month;

		weekdayNames = new String[7];
		weekdayNames[0] = this.context.getString(R.string.str_SchSunday);
		weekdayNames[1] = this.context.getString(R.string.str_SchMonday);
		weekdayNames[2] = this.context.getString(R.string.str_SchTuesday);
		weekdayNames[3] = this.context.getString(R.string.str_SchWednesday);
		weekdayNames[4] = this.context.getString(R.string.str_SchThursday);
		weekdayNames[5] = this.context.getString(R.string.str_SchFriday);
		weekdayNames[6] = this.context.getString(R.string.str_SchSaturday);
	}

	void notifyChanged() {
		notifyDataSetChanged();
	}

	/**
	 * Fetched anew on each call, so counts and items track the device's current list for this
	 * mode.
	 */
	public List<P2PDataSchItem> getSchedules() {
		return device.getSchItemList(mode);
	}

	@Override
	public int getCount() {
		// With no device the list counts as empty, and getItem likewise returns null.
		if (device == null)
			return 0;
		List<P2PDataSchItem> schs = getSchedules();
		return schs.size();
	}

	@Override
	public Object getItem(int arg0) {
		Object obj = null;
		if (device != null) {
			List<P2PDataSchItem> schs = getSchedules();
			if (arg0 >= 0 && arg0 < schs.size()) {
				obj = schs.get(arg0);
			}
		}
		return obj;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Splits a count of seconds, so 3725 gives 01:02:05; hours are not wrapped at 24.
	 */
	public String formatTime(int sec) {
		int hour = sec / 3600;
		int mint = (sec % 3600) / 60;
		sec = sec % 60;
		return String.format("%02d:%02d:%02d", hour, mint, sec);
	}

	public String formatSchedule(P2PDataSchItem sch) {
		String stime = "";
		switch (sch.SchType) {
		case P2PDataSchItem.P2PDEVSCH_TIMER:
			// For a timer, SchMask is read as a duration in seconds and shown before the
			// schedule's time string.
			stime = String.format("%s / %s", formatTime(sch.SchMask),
					sch.MakeSchTimeStringShow());
			break;
		case P2PDataSchItem.P2PDEVSCH_ONE:
			stime = String.format("%s %s", sch.MakeSchOnetimeDateShow(),
					sch.MakeSchTimeStringShow());
			break;
		case P2PDataSchItem.P2PDEVSCH_DAY:
			stime = sch.MakeSchTimeStringShow();
			break;
		case P2PDataSchItem.P2PDEVSCH_WEEK:
			stime = sch.MakeSchTimeStringShow();
			break;
		case P2PDataSchItem.P2PDEVSCH_MONTH:
			stime = sch.MakeSchTimeStringShow();
			break;
		}
		// A schedule type outside the five cases yields an empty string.
		return stime;
	}

	boolean isLedMode() {
		boolean isled = false;
		// The explicit LED and relay modes decide directly, and any other mode defers to the
		// device type.
		if (this.mode == P2PDataSchInfor.P2PDEV_SCH_LED)
			isled = true;
		else if (this.mode == P2PDataSchInfor.P2PDEV_SCH_RELAY)
			isled = false;
		else
			isled = device.isLightDevice();
		return isled;
	}

	String getStatusText(P2PDataSchItem sch) {
		String stext = "";
		if (mode == P2PDataSchInfor.P2PDEV_SCH_CLOCK) {
			String sconly = "";
			// A clock item with operation 0 counts as disabled, and a bracketed notice follows the
			// ring details.
			if (sch.SchOper == 0) {
				sconly = String.format("[%s]", context.getString(
						R.string.str_Disabled));
			}
			stext = String
					.format("%s:%d/%d, %s:%d %s",
							context.getString(R.string.str_ClockRingTime),
							sch.GetClockItemTimeAct(),
							sch.GetClockItemTimeDelay(),
							context.getString(R.string.str_ClockRingRepeast),
							sch.GetClockItemRepeat(), sconly);
		} else {
			boolean isled = isLedMode();
			if (isled)
				stext = sch.SchOper == 0 ? context
						.getString(R.string.str_LEDOFF) : context
						.getString(R.string.str_LEDOn);
			else
				stext = sch.SchOper == 0 ? context
						.getString(R.string.str_PlugOFF) : context
						.getString(R.string.str_PlugOn);
		}
		return stext;
	}

	int getStatusColor(P2PDataSchItem sch) {
		// Items whose operation is off (SchOper 0) use the plain tab text color, and all others
		// use the active one.
		return sch.SchOper == 0 ? context.getResources().getColor(
				R.color.clr_tabtxt) : context.getResources().getColor(
				R.color.clr_tabtxt_a);
	}

	public String getDetailText(P2PDataSchItem sch) {
		String stext = "";
		switch (sch.SchType) {
		case P2PDataSchItem.P2PDEVSCH_TIMER:
			stext = String.format("%s [%s]",
					context.getString(R.string.str_SchTimer), getStatusText(sch));
			break;
		case P2PDataSchItem.P2PDEVSCH_ONE:
			stext = String.format("%s [%s]",
					context.getString(R.string.str_SchOneTimes),
					getStatusText(sch));
			break;
		case P2PDataSchItem.P2PDEVSCH_DAY:
			stext = String.format("%s [%s]",
					context.getString(R.string.str_SchDay), getStatusText(sch));
			break;
		case P2PDataSchItem.P2PDEVSCH_WEEK: {
			StringBuilder sbtext = new StringBuilder(1024);
			sbtext.append(context.getString(R.string.str_SchWeek));
			sbtext.append(":");
			for (int i = 0; i < 7; i++) {
				// When bit i is set, weekday i is listed, so a mask of 0x41 lists Sunday and
				// Saturday.
				if ((sch.SchMask & (1 << i)) > 0) {
					sbtext.append(" ");
					sbtext.append(weekdayNames[i]);
				}
			}
			sbtext.append(" [").append(getStatusText(sch)).append("]");
			stext = sbtext.toString();
			break;
		}
		case P2PDataSchItem.P2PDEVSCH_MONTH: {
			StringBuilder sbtext = new StringBuilder(1024);
			sbtext.append(context.getString(R.string.str_SchMonth));
			sbtext.append(":");
			// Bit i stands for day i+1, so a mask of 0x5 lists days 1 and 3, each padded to two
			// characters.
			for (int i = 0; i < 31; i++) {
				if ((sch.SchMask & (1 << i)) > 0) {
					sbtext.append(" ");
					sbtext.append(String.format("%2d", i + 1));
				}
			}
			sbtext.append(" [").append(getStatusText(sch)).append("]");
			stext = sbtext.toString();
			break;
		}
		}
		return stext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newview = LayoutInflater.from(context).inflate(
				R.layout.lstitem_schitem, null);
		ImageView imgicon = (ImageView) newview.findViewById(R.id.imgLogo);
		TextView schnm = (TextView) newview.findViewById(R.id.lbItemName);
		TextView schdet = (TextView) newview.findViewById(R.id.lbItemDet);
		TextView rgbclr = (TextView) newview.findViewById(R.id.lbRGBClr);

		// ES90PIR do not support RGB mode
		boolean isLedMode = isLedMode();
		if (isLedMode && !device.devInfo.isDeviceES90PIR())
			rgbclr.setVisibility(View.VISIBLE);
		else
			rgbclr.setVisibility(View.GONE);

		P2PDataSchItem sch = (P2PDataSchItem) getItem(position);
		if (sch != null) {
			// Relies on GetSchType() being 1 to 5 so the minus-one index stays within schIcons.
			imgicon.setImageDrawable(context.getResources().getDrawable(
					schIcons[sch.GetSchType() - 1]));
			schnm.setText(formatSchedule(sch));
			schdet.setText(getDetailText(sch));
			int stclr = getStatusColor(sch);
			schnm.setTextColor(stclr);
			schdet.setTextColor(stclr);
			rgbclr.setBackgroundColor(sch.GetRGBLedColor());
		} else {
			// A missing item still returns a row, blanked and given a white swatch.
			imgicon.setImageDrawable(null);
			schnm.setText("");
			schdet.setText("");
			rgbclr.setBackgroundColor(Color.WHITE);
		}

		return newview;
	}

}
