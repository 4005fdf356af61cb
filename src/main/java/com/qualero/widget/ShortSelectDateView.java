/*
 * Adds no behaviour to TchSelectDateView; its only constructor is the (Context, AttributeSet) form
 * that layout inflation calls.
 */
package com.qualero.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.qualero.teacher.widget.TchSelectDateView;

/**
 * 与教师端的选择框相同
 */
public class ShortSelectDateView extends TchSelectDateView {

	public ShortSelectDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
