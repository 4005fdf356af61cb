/*
 * Supplies minute labels 0 to 59 to a wheel, one per index, optionally formatted by a
 * String.format pattern that takes the minute as its only argument.
 */
package com.qualero.widget.time;

/**
 * Adapter for minute wheels with every minute from 0 to 59.
 */
public class EveryMinuteWheelAdapter implements WheelAdapter {

	/**
	 * Null selects plain Integer.toString, so 7 becomes "7".
	 */
	private String format;
	/**
	 * Index equals minute, so the table holds 60 items, 0 through 59.
	 */
	private int[] minutes = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59};

	public EveryMinuteWheelAdapter(String format) {
		this.format = format;
	}
	
	public EveryMinuteWheelAdapter() {
		this(null);
	}

	@Override
	public String getItem(int index) {
		// Indexes outside 0 to 59 return null. With format "%02d", index 7 gives "07".
		if (index >= 0 && index < this.getItemsCount()) {
			int minute = minutes[index];
			if (this.format != null) {
				return String.format(this.format, minute);
			} else {
				return Integer.toString(minute);
			}
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// 60, the table's length; getItem accepts only indexes below it.
		return this.minutes.length;
	}

	@Override
	public int getMaximumLength() {
		// The largest unformatted value is 59, which has two digits.
		return 2;
	}

}
