/*
 * Runs the teacher home screen: a tab container with four tabs under a shared header whose title
 * follows the selected tab. A header button starts TchMsgSendActivity and is shown only while the
 * msg tab is selected. Version info from the launch intent goes to GKUpdate before the layout is
 * set. Taps on the main layout and tab switches hide the keyboard, and leaving takes two back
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualero.GKUpdate;
import com.qualero.R;
import com.qualero.app.WaitDialogTabActivity;
import com.qualero.teacher.contact.TchContactsActivity;
import com.qualero.teacher.msginfo.TchMsgInfoTabActivity;
import com.qualero.teacher.msgsend.TchMsgSendActivity;

import java.io.Serializable;

import org.json.JSONObject;

public class TchMainActivity extends WaitDialogTabActivity {
	/**
	 * Time of the last back press that showed the exit hint. At 0, the first press always shows
	 * the hint.
	 */
	private long exitTime = 0;
	private Button headexist;
	private LinearLayout mainlayout;	
	private TextView headtitle;
	public interface OLTabListener extends Serializable {
		public void noreplyCountChanged(int replyCount);
		public void makeRepliedRefresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.versionCheck();
		setContentView(R.layout.t_main);	
		mainlayout=(LinearLayout)this.findViewById(R.id.mainlayout);	
		// Returning false leaves the press unconsumed after the keyboard is hidden.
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
		this.headtitle = (TextView)this.findViewById(R.id.headtitle);
		// The initial title and the visible button must match tab 0, because the change listener
		// does not fire for the first selection.
		headtitle.setText("消息");
		headexist = (Button)this.findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		headexist.setVisibility(View.VISIBLE);
		// Opens the message composer as a separate activity, outside the tab host.
		headexist.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent i=new Intent();
				i.setClass(TchMainActivity.this, TchMsgSendActivity.class);
			    TchMainActivity.this.startActivity(i);
			}
		});
		this.initTab();
	}

	/**
	 * Each tab gets its own inflated header, because a view can have only one parent. Its tag
	 * string is the id the change listener compares, so a renamed tag must be changed in both
	 * places.
	 */
	private void initTab(){
		TabHost tabHost = this.getTabHost();	
		tabHost.clearAllTabs();
		Intent intent = new Intent(this, TchMsgInfoTabActivity.class);		
		LayoutInflater localLayoutInflater = LayoutInflater.from(this);
		LinearLayout tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		ImageView iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_xx_o);
		TabHost.TabSpec spec = tabHost.newTabSpec("msg").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		intent = new Intent(this, TchContactsActivity.class);		
		tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_txl_o);
		spec = tabHost.newTabSpec("contact").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		intent = new Intent(this, TchCheckInfoActivity.class);		
		tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_kq_o);
		spec = tabHost.newTabSpec("check").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		intent = new Intent(this, TchMyInfoActivity.class);		
		tabitem = (LinearLayout)localLayoutInflater.inflate(R.layout.t_tabheader_main, null);
		iconview = (ImageView)tabitem.findViewById(R.id.icon);
		iconview.setBackgroundResource(R.drawable.tabs_w_o);
		spec = tabHost.newTabSpec("my").setIndicator(tabitem).setContent(intent);		
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);		
		// Installed after setCurrentTab(0), so it runs only on later switches.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				// INVISIBLE, unlike GONE, keeps the button's space in the header on the other
				// tabs.
				if("msg".equals(tabId)){
					headexist.setVisibility(View.VISIBLE);
				}else{
					headexist.setVisibility(View.INVISIBLE);
				}
				if("msg".equals(tabId)){
					headtitle.setText("消息");
				}else if("contact".equals(tabId)){
					headtitle.setText("通讯录");
				}else if("check".equals(tabId)){
					headtitle.setText("考勤");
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
	 * Acts only when the launch intent carries a versioninfo string. The JSON goes to
	 * GKUpdate.showVersionUpdate with false, and any exception is ignored.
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
		// Example: a hint at 10000 ms and a press at 11800 differ by 1800, so the app exits; a
		// press at 12100 differs by 2100, so it shows the hint again.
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
