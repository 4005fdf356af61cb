/*
 * Supplies a wheel with twelve minute labels, 0 to 55 in steps of five, each optionally formatted.
 */
package com.qualero.widget.time;

/**
 * Adapter for minute wheels in five-minute steps.
 */
public class MinuteWheelAdapter implements WheelAdapter {

	private String format;
	private int[] minutes = {0,5,10,15,20,25,30,35,40,45,50,55};

	public MinuteWheelAdapter(String format) {
		this.format = format;
	}
	
	public MinuteWheelAdapter() {
		this(null);
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < this.getItemsCount()) {
			int minute = minutes[index];
			if (this.format != null) {
				// With format "%02d", index 1 gives "05", while with no format it gives "5".
				return String.format(this.format, minute);
			} else {
				return Integer.toString(minute);
			}
		}
		// Indexes outside 0 to 11, such as 12 or -1, give null.
		return null;
	}

	@Override
	public int getItemsCount() {
		return this.minutes.length;
	}

	@Override
	public int getMaximumLength() {
		return 2;
	}

}
