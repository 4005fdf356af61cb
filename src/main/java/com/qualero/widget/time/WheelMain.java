/*
 * Binds five WheelViews by fixed view ids and maps between calendar values and wheel indexes: year
 * is offset by 1900, day by 1, month is used as is and minutes are divided by minuteStep. A
 * listener on the year and month wheels rebuilds the day adapter so that its length matches the
 * selected month.
 */
package com.qualero.widget.time;

import android.view.View;

import com.qualero.R;

import java.util.Calendar;

/**
 * 年月日时分五个滚轮。月份从0开始（同Calendar.MONTH），小时0～24，分钟以5分钟为一档。
 */
public class WheelMain {
	private static final int START_YEAR = 1900, END_YEAR = 2100;

	public WheelView wv_year;
	public WheelView wv_month;
	public WheelView wv_day;
	public WheelView wv_hours;
	public WheelView wv_mins;
	public int screenheight;
	/**
	 * Minutes per minute-wheel item; it must match the adapter passed in, since getMinute
	 * multiplies the index by it.
	 */
	private int minuteStep;

	public WheelMain(View view, boolean hasSelectTime) {
		this(view, hasSelectTime, 24, 5, new MinuteWheelAdapter("%02d"));
	}

	protected WheelMain(View view, boolean hasSelectTime, int maxHour, int minuteStep, WheelAdapter minuteAdapter) {
		this.minuteStep = minuteStep;
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_mins = (WheelView) view.findViewById(R.id.min);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wv_year.setLabel("年");
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setLabel("月");
		wv_day.setLabel("日");
		// Runs after the year and month adapters exist because it reads both wheels; both sit on
		// index 0 here, so the day wheel starts with the 31 days of the first month of 1900.
		updateDays();
		wv_hours.setAdapter(new NumericWheelAdapter(0, maxHour));
		wv_hours.setLabel("时");
		wv_mins.setAdapter(minuteAdapter);
		wv_mins.setLabel("分");
		//年、月变了，日数跟着变（大小月、闰年）
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wv_year.addChangingListener(listener);
		wv_month.addChangingListener(listener);
		if (!hasSelectTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() drops the current time and day 1 is set, so getActualMaximum depends only on
		// year and month; START_YEAR with month 1 gives 28 because 1900 is not a leap year.
		c.set(getYear(), getMonth(), 1);
		wv_day.setAdapter(new NumericWheelAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		int textSize = screenheight / 100 * 3;
		wv_year.setTextSize(textSize);
		wv_month.setTextSize(textSize);
		wv_day.setTextSize(textSize);
		wv_hours.setTextSize(textSize);
		wv_mins.setTextSize(textSize);
		// The order matters: year and month each trigger updateDays before the day is set, so the
		// day is clamped against the final month; day 31 in a 30-day month lands on 30.
		wv_year.setCurrentItem(year - START_YEAR);
		wv_month.setCurrentItem(month);
		wv_day.setCurrentItem(day - 1);
		wv_hours.setCurrentItem(hour);
		wv_mins.setCurrentItem(minute / minuteStep);
	}

	public int getYear() {
		return wv_year.getCurrentItem() + START_YEAR;
	}

	public int getMonth() {
		return wv_month.getCurrentItem();
	}

	public int getDay() {
		return wv_day.getCurrentItem() + 1;
	}

	public int getHour() {
		return wv_hours.getCurrentItem();
	}

	public int getMinute() {
		return wv_mins.getCurrentItem() * minuteStep;
	}

	/** 从min到max的整数 */
	static class NumericWheelAdapter implements WheelAdapter {
		private int min, max;

		NumericWheelAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public int getItemsCount() {
			return max - min + 1;
		}

		public String getItem(int index) {
			return index >= 0 && index < getItemsCount() ? Integer.toString(min + index) : null;
		}

		public int getMaximumLength() {
			// The width hint comes from max's digit count alone, so 2100 gives 4.
			return Integer.toString(max).length();
		}
	}
}
