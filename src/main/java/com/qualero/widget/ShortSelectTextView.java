package com.qualero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.R;

/**
 * Compound view that inflates its own layout into itself and exposes only the text and colour of
 * showText.
 */
public class ShortSelectTextView extends LinearLayout{
	private TextView showText;

	public ShortSelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated views become children of this view and
		// findViewById below can find showText.
		LayoutInflater.from(context).inflate(R.layout.short_select_text_view, this, true);
		
		showText = (TextView) findViewById(R.id.showText);
	}
	
	public ShortSelectTextView(Context context) {
		this(context, null);
	}
	
	public String getText() {
		return showText.getText().toString();
	}
	
	public void setText(CharSequence txt) {
		showText.setText(txt);
	}
	
	public void setTextColor(int color) {
		showText.setTextColor(color);
	}

}
