/*
 * Shows an alert dialog that holds the inflated timepicker layout, driven by a WheelMain. On the
 * positive button it reads year, month, day, hour and minute back from those wheels and passes
 * them to the listener. Callers may seed the wheels through updateDateTime. show hides the hour
 * and minute wheels first, so only the date wheels can be changed.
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

public class DatePickerDialog extends AlertDialog {

	public interface DateTimeChosenListener {
		void onDateTimeChosen(int year, int month, int date, int hour, int minute);
	}
	
	private DateTimeChosenListener listener;
	
	private WheelMain wheelMain;
	
	public DatePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		
		this.listener = listener;
		
		LinearLayout timePickerView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.timepicker, null);
		
		// The context is cast to Activity, so any other kind of Context throws ClassCastException
		// here.
		ScreenInfo screenInfo = new ScreenInfo((Activity) context);
		this.wheelMain = new WheelMain(timePickerView, true);
		wheelMain.screenheight = screenInfo.getHeight();
		
		this.setIcon(R.drawable.ic_dialog_time);
        DialogInterface.OnClickListener btnLis = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With a null listener the positive button only dismisses the dialog.
				if (DatePickerDialog.this.listener != null) 
					DatePickerDialog.this.listener.onDateTimeChosen(
						DatePickerDialog.this.wheelMain.getYear(),
						DatePickerDialog.this.wheelMain.getMonth(),
						DatePickerDialog.this.wheelMain.getDay(),
						DatePickerDialog.this.wheelMain.getHour(),
						DatePickerDialog.this.wheelMain.getMinute());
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
		// Hidden wheels keep their values, so the listener still receives whatever hour and minute
		// those wheels hold, such as values set by updateDateTime.
		this.wheelMain.wv_hours.setVisibility(View.GONE);
		this.wheelMain.wv_mins.setVisibility(View.GONE);
		super.show();
	}
}
