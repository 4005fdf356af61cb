/*
 * Wraps a focusable popup holding seven weekday buttons, wd1 to wd7. One shared click listener
 * maps the clicked id to the numbers 1 to 7 and passes it to the abstract onPosClick, which
 * subclasses implement. show anchors the popup below a view, and dismiss closes it.
 */
package com.qualero.main;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.qualero.R;

public abstract class WeekdayChooseMenu {
	
	/**
	 * These position codes are what onPosClick receives. They are public and not final, so any
	 * code can reassign them and change what later clicks report.
	 */
	public static int POS_WD1 = 1;
	public static int POS_WD2 = 2;
	public static int POS_WD3 = 3;
	public static int POS_WD4 = 4;
	public static int POS_WD5 = 5;
	public static int POS_WD6 = 6;
	public static int POS_WD7 = 7;
	
	private PopupWindow pop;
	private Activity activity;
	
	public WeekdayChooseMenu(Activity activity) {
		this.activity = activity;
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.weekday_menu_view, null); 
		
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(false);
		// A background drawable is set together with focusable, which lets the PopupWindow handle
		// the back key to close itself.
		pop.setBackgroundDrawable(new BitmapDrawable()); 
		
		// 使其聚集 
		pop.setFocusable(true); 
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// POS_WD1 is the fallback for an unmatched id, though the listener is only
				// attached to the seven weekday views.
				int pos = POS_WD1;
				switch(v.getId()){
				case R.id.wd1:
					pos = POS_WD1;
					break;
				case R.id.wd2:
					pos = POS_WD2;
					break;
				case R.id.wd3:
					pos = POS_WD3;
					break;
				case R.id.wd4:
					pos = POS_WD4;
					break;
				case R.id.wd5:
					pos = POS_WD5;
					break;
				case R.id.wd6:
					pos = POS_WD6;
					break;
				case R.id.wd7:
					pos = POS_WD7;
					break;
				}
				// Clicking does not close the popup; onPosClick must call dismiss if the menu
				// should go away.
				onPosClick(pos);
			}
		};
		view.findViewById(R.id.wd1).setOnClickListener(listener);
		view.findViewById(R.id.wd2).setOnClickListener(listener);
		view.findViewById(R.id.wd3).setOnClickListener(listener);
		view.findViewById(R.id.wd4).setOnClickListener(listener);
		view.findViewById(R.id.wd5).setOnClickListener(listener);
		view.findViewById(R.id.wd6).setOnClickListener(listener);
		view.findViewById(R.id.wd7).setOnClickListener(listener);
	}

	public void show(View parent){
		pop.showAsDropDown(parent);
	}
	
	/**
	 * xoff shifts the popup horizontally from the anchor's left edge, with no vertical shift.
	 */
	public void show(View parent,int xoff){
		pop.showAsDropDown(parent,xoff,0);
	}
	
	public void dismiss(){
		pop.dismiss();
	}
	
	public abstract void onPosClick(int pos);
	
}
