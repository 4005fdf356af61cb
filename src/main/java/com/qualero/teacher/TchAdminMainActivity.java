/*
 * Runs the administrator's home screen: a tab container with five tabs, each running its own
 * activity, under one header title that follows the selected tab. onCreate first hands any version
 * info from the launch intent to GKUpdate, then sets the layout, makes taps on the main layout
 * hide the soft keyboard, and builds the tabs. Results from activities started inside a tab arrive
 * here and are passed on to whichever tab activity is current. Leaving the app takes two back
 * presses within two seconds.
 */
package com.qualero.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualero.GKUpdate;
import com.qualero.R;
import com.qualero.app.WaitDialogTabActivity;
import com.qualero.teacher.admin.checkinfo.TchSchoolCheckInfoActivity;
import com.qualero.teacher.admin.msg.TchBanjiMsgSendInfoActivity;
import com.qualero.teacher.admin.msg.TchSchoolMsgSendInfoActivity;
import com.qualero.teacher.admin.phoneset.TchPhoneSetActivity;
import com.qualero.teacher.msginfo.TchMsgInfoTabActivity;

import java.io.Serializable;

import org.json.JSONObject;

public class TchAdminMainActivity extends WaitDialogTabActivity {
	/**
	 * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 means
	 * the first press always shows the hint, since the current time is far more than 2000 ms past
	 * the epoch.
	 */
	private long exitTime = 0;
	private LinearLayout mainlayout;	
	private TextView headtitle;
	/**
	 * Extends Serializable, so an implementation can be passed as a Serializable extra.
	 */
	public interface OLTabListener extends Serializable {
		public void noreplyCountChanged(int replyCount);
		public void makeRepliedRefresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads only the launch intent, so it does not depend on the layout set below.
		this.versionCheck();
		setContentView(R.layout.t_main);	
		mainlayout=(LinearLayout)this.findViewById(R.id.mainlayout);	
		// A press on the main layout hides the keyboard. Returning false leaves the event
		// unconsumed, so it is still handled as usual.
		mainlayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){  
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
			    }  				
				return false;
			}			
		});	
		headtitle = (TextView)this.findViewById(R.id.headtitle);
		// Set here because the tab change listener is installed after tab 0 is already selected
		// and does not fire for it, so this text must match the first tab.
		headtitle.setText("校园通知");
		this.initTab();
	}

	/**
	 * Each tab repeats the same steps: inflate a fresh t_tabheader_main header (a view can have
	 * only one parent, so one header cannot be shared), set its icon, and bind an Intent whose
	 * activity the TabHost starts as the tab content. The tags given to newTabSpec are the ids the
	 * change listener compares, so renaming one means changing both.
	 */
	private void initTab(){
		TabHost tabHost = this.getTabHost();	
		// Starts from an empty host, so a repeated call rebuilds the tabs instead of appending
		// duplicates.
		tabHost.clearAllTabs();
		Intent intent = new Intent(this, TchSchoolMsgSendInfoActivity.class);		
		LayoutInflater localLayoutInflater = LayoutInflater.from(this);
		LinearLayout tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		ImageView iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_xxtz_o);
		TabHost.TabSpec spec = tabHost.newTabSpec("schoolmsg").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		intent = new Intent(this, TchBanjiMsgSendInfoActivity.class);		
		tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_bjtz_o);		
		spec = tabHost.newTabSpec("banjimsg").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		intent = new Intent(this, TchSchoolCheckInfoActivity.class);		
		tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_kq_o);
		spec = tabHost.newTabSpec("check").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		intent = new Intent(this, TchPhoneSetActivity.class);		
		tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_sbgl_o);
		spec = tabHost.newTabSpec("phoneset").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		intent = new Intent(this, TchMyInfoActivity.class);		
		tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_w_o);
		spec = tabHost.newTabSpec("my").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);		
		// Maps each tab tag to its header title; an unknown tag leaves the title unchanged.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				if("schoolmsg".equals(tabId)){
					headtitle.setText("校园通知");
				}else if("banjimsg".equals(tabId)){
					headtitle.setText("班级通知");
				}else if("check".equals(tabId)){
					headtitle.setText("考勤");
				}else if("phoneset".equals(tabId)){
					headtitle.setText("学生管理");
				}else if("my".equals(tabId)){
					headtitle.setText("个人中心");
				}		
				// Hides the keyboard on every switch, using the main layout's window token.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(mainlayout.getWindowToken(), 0);
			}	
		});
	}
	
	/**
	 * Results from activities started inside a tab are delivered to this host. They are forwarded
	 * only when the current tab implements TchMsgInfoTabActivity.TabOnActivityResultListener;
	 * otherwise they are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 通知列表的详情页（删除）结果交给当前页
		Object tab = getLocalActivityManager().getCurrentActivity();
		if (tab instanceof TchMsgInfoTabActivity.TabOnActivityResultListener)
			((TchMsgInfoTabActivity.TabOnActivityResultListener) tab).onTabActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Acts only when the launch intent carries a versioninfo string. The string is parsed as JSON
	 * and passed to GKUpdate.showVersionUpdate with false. Any exception is caught and ignored, so
	 * a malformed extra does not stop startup.
	 */
	private void versionCheck(){
		Intent intent = this.getIntent();
		String versioninfostr = intent.getStringExtra("versioninfo");
		if(versioninfostr != null){
			try{
				JSONObject versioninfo = new JSONObject(versioninfostr);
				GKUpdate gkupdate = new GKUpdate(this);
				gkupdate.showVersionUpdate(versioninfo,false);
			}catch(Exception e){}
		}
	}
	
	@Override
    public void onBackPressed() {
		// Example: presses at 10000 and 11500 ms differ by 1500, so the second press exits. A
		// press at 12500 after a hint at 10000 differs by 2500, so it only shows the hint again
		// and resets exitTime.
		if((System.currentTimeMillis() - exitTime) > 2000) { 
			this.showShortToast("再按一次退出"+this.getResources().getString(R.string.title_name));
			exitTime = System.currentTimeMillis();   
		} else {
			this.exitSystem();
	    }
	}
	
	/**
	 * Runs the default back handling, then ends the process with System.exit(0).
	 */
	private void exitSystem(){
		super.onBackPressed();
		System.exit(0);
	}

}
