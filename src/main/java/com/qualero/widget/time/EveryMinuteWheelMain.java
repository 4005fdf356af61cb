/*
 * Configures WheelMain with hours 0 to 23 and a step of 1, so getMinute returns the wheel index
 * directly.
 */
package com.qualero.widget.time;

import android.view.View;

/**
 * 同WheelMain，但小时0～23，分钟0～59逐分钟。
 */
public class EveryMinuteWheelMain extends WheelMain {

	public EveryMinuteWheelMain(View view, boolean hasSelectTime) {
		super(view, hasSelectTime, 23, 1, new EveryMinuteWheelAdapter("%02d"));
	}
}
