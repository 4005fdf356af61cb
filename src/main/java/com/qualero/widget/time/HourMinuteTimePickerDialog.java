/*
 * Shows the same timepicker layout as the date dialog, but drives it with an EveryMinuteWheelMain.
 * show hides the year, month and day wheels, so only hour and minute can be changed. The positive
 * button still reads all five values from the wheels and passes them to the listener. The date
 * fields therefore carry whatever the hidden wheels hold, such as values set by updateDateTime.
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

public class HourMinuteTimePickerDialog extends AlertDialog {

	public interface DateTimeChosenListener {
		void onDateTimeChosen(int year, int month, int date, int hour, int minute);
	}
	
	private DateTimeChosenListener listener;
	
	private EveryMinuteWheelMain wheelMain;
	
	public HourMinuteTimePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		
		this.listener = listener;
		
		LinearLayout timePickerView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.timepicker, null);
		
		// The context must be an Activity, or this cast throws ClassCastException.
		ScreenInfo screenInfo = new ScreenInfo((Activity) context);
		
		this.wheelMain = new EveryMinuteWheelMain(timePickerView, true);
		wheelMain.screenheight = screenInfo.getHeight();
		
		this.setIcon(R.drawable.ic_dialog_time);
        DialogInterface.OnClickListener btnLis = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A null listener makes the positive button a plain dismiss, and the negative
				// button never reports anything.
				if (HourMinuteTimePickerDialog.this.listener != null) 
					HourMinuteTimePickerDialog.this.listener.onDateTimeChosen(
						HourMinuteTimePickerDialog.this.wheelMain.getYear(),
						HourMinuteTimePickerDialog.this.wheelMain.getMonth(),
						HourMinuteTimePickerDialog.this.wheelMain.getDay(),
						HourMinuteTimePickerDialog.this.wheelMain.getHour(),
						HourMinuteTimePickerDialog.this.wheelMain.getMinute());
			}
        };
        this.setButton(AlertDialog.BUTTON_POSITIVE, "确定", btnLis);
        this.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
        this.setView(timePickerView);
        this.setTitle("请选择时间");
	}

	public void updateDateTime(int year, int month, int date, int hour, int minute) {
		this.wheelMain.initDateTimePicker(year, month, date, hour, minute);
	}
	
	@Override
    public void show() {
		// Hiding happens on each show call before the dialog appears, and this class never makes
		// these wheels visible again.
		this.wheelMain.wv_year.setVisibility(View.GONE);
		this.wheelMain.wv_month.setVisibility(View.GONE);
		this.wheelMain.wv_day.setVisibility(View.GONE);
		super.show();
	}
}
