/*
 * Passes R.style.DialogStyle as the theme to TimePickerDialog and forwards the listener, the
 * starting time and the 12/24-hour choice unchanged.
 */
package com.zenvonia.p2pComm.tools;

import android.app.TimePickerDialog;
import android.content.Context;

import com.zenvonia.BVCAM.R;

/**
 * The time picker of the schedule screens, in the app's dialog style.
 */
public class EsnTimePickerDialog extends TimePickerDialog
{
	public EsnTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView)
	{
		super(context, R.style.DialogStyle, listener, hourOfDay, minute, is24HourView);
	}
}
