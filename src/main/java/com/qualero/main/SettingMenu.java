/*
 * Shows a drop-down popup built from menu_view with two entries, and turns a tap on either entry
 * into a call to the subclass's onPosClick. The popup is created once in the constructor; show
 * anchors it below a given view and dismiss closes it.
 */
package com.qualero.main;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualero.R;

public abstract class SettingMenu {
	private PopupWindow pop; //弹出框
	private Activity activity;
	public static int POS_CHANGE_LOGIN = 1; //切换登录账号
	public static int POS_QUIT = 2; //注销用户
	
	public SettingMenu(Activity activity) {
		this.activity = activity;
		
		LayoutInflater inflater = activity.getLayoutInflater();  
		View view = inflater.inflate(R.layout.menu_view, null);  
		//创建弹出框
		pop =  new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(false);//触摸面板以外区域时不消失
		pop.setBackgroundDrawable(new BitmapDrawable());//不设此选项时，点击屏幕其他区域不能关闭面板
		pop.setFocusable(true);//设置弹出框成为焦点，获取用户操作
				
		TextView changeloginTV = (TextView) view.findViewById(R.id.changelogin); 
		TextView quitTV = (TextView) view.findViewById(R.id.quit); 
		//切换登录账号
		changeloginTV.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				onPosClick(POS_CHANGE_LOGIN);
			}
		});
		//注销用户
		quitTV.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				onPosClick(POS_QUIT);
			}
		});
	}
	
	public void show(View parent) {
		pop.showAsDropDown(parent);
	}
	
	public void dismiss() {
		pop.dismiss();
	}
	
	/**
	 * Receives POS_CHANGE_LOGIN (1) for the changelogin entry and POS_QUIT (2) for quit. No code
	 * here closes the popup after a tap, so it stays open until the implementation calls dismiss.
	 */
	public abstract void onPosClick(int pos);
}
