/*
 * A LinearLayout inflates its own layout into itself and keeps the showText view. setText shows
 * the tip in colour #4bbdc2 before the plain text, and getText returns the shown characters
 * without markup.
 */
package com.qualero.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.R;

public class MsgSendSelectView extends LinearLayout {
	
	private TextView showText;
	
	public MsgSendSelectView(Context context) {
		this(context,null);
	}

	public MsgSendSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.msg_send_select_view, this,true);
		showText = (TextView) findViewById(R.id.showText);
	}
	
	public String getText(){
		return showText.getText().toString();
	}
	
	public void setText(String tip,String text){
		// tip and text are inserted into HTML unescaped, so any markup in them is interpreted.
		showText.setText(Html.fromHtml("<font color='#4bbdc2'>"+tip+"</font>"+text));
	}
	
	public void setTextColor(int color){
		showText.setTextColor(color);
	}

}
