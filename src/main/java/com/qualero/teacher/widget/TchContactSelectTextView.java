/*
 * Compound view holding two labels from one layout and routing every text and colour call to
 * whichever label sizeType selects. setSizeType also switches which of the two is visible.
 */
package com.qualero.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.R;

public class TchContactSelectTextView extends LinearLayout{
	public static int SIZE_15 = 1;
	public static int SIZE_18 = 2;
	
	
	/**
	 * Starts at SIZE_15, but visibility only changes inside setSizeType, so until that call the
	 * layout alone decides which label shows.
	 */
	private int sizeType = SIZE_15;
	
	private TextView showText;
	private TextView showText18;

	public TchContactSelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.t_contact_select_text_view, this, true);
		
		showText = (TextView) findViewById(R.id.showText);
		showText18 = (TextView) findViewById(R.id.showText18);
	}
	
	public TchContactSelectTextView(Context context) {
		this(context, null);
	}
	
	public String getText() {
		return getUsedText().getText().toString();
	}
	
	public void setText(CharSequence txt) {
		getUsedText().setText(txt);
	}
	
	public void setTextColor(int color) {
		getUsedText().setTextColor(color);
	}
	
	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
		// Any value other than SIZE_18 falls back to the SIZE_15 label.
		if (sizeType == SIZE_18) {
			showText18.setVisibility(View.VISIBLE);
			showText.setVisibility(View.GONE);
		} else {
			showText18.setVisibility(View.GONE);
			showText.setVisibility(View.VISIBLE);
		}
	}
	
	private TextView getUsedText() {
		// Text and colour are not copied between the labels, so text set before a size switch
		// stays on the now hidden label; call setSizeType before setText.
		return sizeType == SIZE_18 ? showText18 : showText; 
	}
	

}
