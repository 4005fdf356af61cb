/*
 * Lets the user pick a time span from one inflated layout shared by two wheel sets: a
 * FromWheelMain and a ToWheelMain. The positive button reads an hour and minute from each set and
 * passes them to the listener in from-then-to order. updateDateTime seeds both sets. No date is
 * involved, and show hides no wheels, so both sets stay visible.
 */
package com.qualero.widget.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.qualero.R;

public class FromToHourMinuteTimePickerDialog extends AlertDialog {

	public interface DateTimeChosenListener {
		void onDateTimeChosen(int fromHour, int fromMinute, int toHour, int toMinute);
	}
	
	private DateTimeChosenListener listener;
	
	private FromWheelMain wheelMainFrom;
	
	private ToWheelMain wheelMainTo;
	
	public FromToHourMinuteTimePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		
		this.listener = listener;
		
		LinearLayout timePickerView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.fromtotimepicker, null);
		
		// The context must be an Activity because of this cast, and both wheel sets get the same
		// screen height from it.
		ScreenInfo screenInfo = new ScreenInfo((Activity) context);
		
		this.wheelMainFrom = new FromWheelMain(timePickerView);
		wheelMainFrom.screenheight = screenInfo.getHeight();
		
		this.wheelMainTo = new ToWheelMain(timePickerView);
		wheelMainTo.screenheight = screenInfo.getHeight();
		
		this.setIcon(R.drawable.ic_dialog_time);
        DialogInterface.OnClickListener btnLis = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The span is passed on as chosen, since nothing here compares the two ends, so a
				// reversed span such as 18:00 to 09:00 reaches the listener unchanged.
				if (FromToHourMinuteTimePickerDialog.this.listener != null) 
					FromToHourMinuteTimePickerDialog.this.listener.onDateTimeChosen(
						FromToHourMinuteTimePickerDialog.this.wheelMainFrom.getHour(),
						FromToHourMinuteTimePickerDialog.this.wheelMainFrom.getMinute(),
						FromToHourMinuteTimePickerDialog.this.wheelMainTo.getHour(),
						FromToHourMinuteTimePickerDialog.this.wheelMainTo.getMinute());
			}
        };
        this.setButton(AlertDialog.BUTTON_POSITIVE, "确定", btnLis);
        this.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
        this.setView(timePickerView);
        this.setTitle("请选择时间段");
	}

	public void updateDateTime(int fromHour, int fromMinute, int toHour, int toMinute) {
		this.wheelMainFrom.initDateTimePicker(fromHour, fromMinute);
		this.wheelMainTo.initDateTimePicker(toHour, toMinute);
	}
	
	@Override
    public void show() {
		super.show();
	}
}
