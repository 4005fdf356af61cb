/*
 * Adds no behaviour to TchSelectTextView; its only constructor is the (Context, AttributeSet) form
 * that layout inflation calls.
 */
package com.qualero.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.qualero.teacher.widget.TchSelectTextView;

/**
 * 与教师端的选择框相同
 */
public class ShortSelectTextView extends TchSelectTextView {

	public ShortSelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
