/*
 * Sets up two wheels, hour 0 to 23 and minute 0 to 59 zero-padded, whose indexes equal the hour
 * and minute, so setters and getters pass values straight through.
 */
package com.qualero.widget.time;

import android.view.View;

import com.qualero.R;

/**
 * 时间段的开始时、分两个滚轮（fromtotimepicker里的hour、min）。小时0～23，分钟0～59。
 */
public class FromWheelMain {
	public WheelView wv_hours;
	public WheelView wv_mins;
	public int screenheight;

	public FromWheelMain(View view) {
		this(view, R.id.hour, R.id.min);
	}

	protected FromWheelMain(View view, int hourId, int minId) {
		wv_hours = (WheelView) view.findViewById(hourId);
		wv_hours.setAdapter(new WheelMain.NumericWheelAdapter(0, 23));
		wv_hours.setLabel("时");
		wv_mins = (WheelView) view.findViewById(minId);
		wv_mins.setAdapter(new EveryMinuteWheelAdapter("%02d"));
		wv_mins.setLabel("分");
	}

	public void initDateTimePicker(int hour, int minute) {
		// screenheight must be set first: 1920 gives 1920 / 100 * 3 = 57, while the default 0
		// gives 0, which setTextSize ignores.
		int textSize = screenheight / 100 * 3;
		wv_hours.setTextSize(textSize);
		wv_mins.setTextSize(textSize);
		wv_hours.setCurrentItem(hour);
		wv_mins.setCurrentItem(minute);
	}

	public int getHour() {
		return wv_hours.getCurrentItem();
	}

	public int getMinute() {
		return wv_mins.getCurrentItem();
	}
}
