/*
 * AlertDialog hosting a WheelMain built on the timepicker layout with its time wheels on; show
 * hides every wheel except the hour. Confirming reads all five wheels and reports them to the
 * listener. Year, month and day come from the last updateDateTime, or 1900, month 0, day 1 if it
 * was never called.
 */
package com.qualero.widget.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.qualero.R;

public class HourTimePickerDialog extends AlertDialog {

	public interface DateTimeChosenListener {
		void onDateTimeChosen(int year, int month, int date, int hour, int minute);
	}
	
	private DateTimeChosenListener listener;
	
	private WheelMain wheelMain;
	
	public HourTimePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		
		this.listener = listener;
		
		LinearLayout timePickerView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.timepicker, null);
		
		// The context must be an Activity. Any other Context makes this cast throw
		// ClassCastException.
		ScreenInfo screenInfo = new ScreenInfo((Activity) context);
		
		// The default WheelMain: an hour wheel from 0 to 24 and minutes in steps of 5.
		this.wheelMain = new WheelMain(timePickerView, true);
		// Must be set before updateDateTime, which derives the wheel text size from it.
		wheelMain.screenheight = screenInfo.getHeight();
		
		this.setIcon(R.drawable.ic_dialog_time);
        DialogInterface.OnClickListener btnLis = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The hidden wheels are still read, so the minute and date values reach the
				// listener as well.
				if (HourTimePickerDialog.this.listener != null) 
					HourTimePickerDialog.this.listener.onDateTimeChosen(
						HourTimePickerDialog.this.wheelMain.getYear(),
						HourTimePickerDialog.this.wheelMain.getMonth(),
						HourTimePickerDialog.this.wheelMain.getDay(),
						HourTimePickerDialog.this.wheelMain.getHour(),
						HourTimePickerDialog.this.wheelMain.getMinute());
			}
        };
        // As with any AlertDialog button, the dialog closes after the listener runs.
        this.setButton(AlertDialog.BUTTON_POSITIVE, "确定", btnLis);
        // Cancel closes the dialog without calling the listener.
        this.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
        this.setView(timePickerView);
        this.setTitle("请选择时间");
	}

	/**
	 * month is zero-based and minute drops to its 5-minute slot: 37 selects index 7, so the
	 * listener later receives 35.
	 */
	public void updateDateTime(int year, int month, int date, int hour, int minute) {
		this.wheelMain.initDateTimePicker(year, month, date, hour, minute);
	}
	
	/**
	 * Year, month, day and minute are hidden before super.show(), so the hour wheel is the only
	 * one of the five left visible.
	 */
	@Override
    public void show() {
		this.wheelMain.wv_year.setVisibility(View.GONE);
		this.wheelMain.wv_month.setVisibility(View.GONE);
		this.wheelMain.wv_day.setVisibility(View.GONE);
		this.wheelMain.wv_mins.setVisibility(View.GONE);
		super.show();
	}
}
