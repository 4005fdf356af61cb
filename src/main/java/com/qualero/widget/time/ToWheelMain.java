/*
 * The same two wheels as FromWheelMain, bound to the hour1 and min1 views instead.
 */
package com.qualero.widget.time;

import android.view.View;

import com.qualero.R;

/**
 * 时间段的结束时、分两个滚轮（fromtotimepicker里的hour1、min1）。
 */
public class ToWheelMain extends FromWheelMain {

	public ToWheelMain(View view) {
		super(view, R.id.hour1, R.id.min1);
	}
}
